/*
 * Shows one departure: it loads the departure when first shown, then displays a spinner, the
 * detail cards, or an error with a retry button. The loaded detail, loading flag, error text and
 * weather values live in remembered state holders. These holders are handed to top-level helpers
 * (loadDeparture, onSeatsSaved, onBookingMutated, onBookingSelected), and the branches below read
 * them on recomposition. Picking a booking or the seats card opens a sheet, and each sheet reports
 * changes back through the same helpers.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.WeatherHour
import kotlinx.coroutines.launch

/**
 * Both callbacks are nullable and are only passed through to helpers. The defaults are an
 * openExternalUrl call and an empty lambda, but a caller may pass null instead.
 */
@Composable
fun DepartureScreen(
    api: SkipperApi,
    departureKey: String,
    onBack: () -> Unit,
    /** Called with a link that should be opened outside the app. */
    onOpenExternal: ((String) -> Unit)? = { openExternalUrl(it) },
    /** Called after a booking or seat change has been made. */
    onMutated: (() -> Unit)? = {},
) {
    StatusBarIcons(dark = false)
    // A non-null value here is the booking whose sheet is open; setting it back to null closes the
    // sheet.
    val sheetBooking = remember { mutableStateOf<DepartureBooking?>(null) }
    var showNewSeats by remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf<DepartureDetail?>(null) }
    // Starts true so the first frame shows the spinner; with false and a null detail it would fall
    // into the error branch before any load ran.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val weatherHour = remember { mutableStateOf<WeatherHour?>(null) }
    val weatherAssessment = remember { mutableStateOf<String?>(null) }
    val weatherFailed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Load the departure once when the screen enters composition.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the load runs once when the screen enters composition and is not
        // restarted by recomposition.
        loadDeparture(api, departureKey, isLoading, detail,
            errorMessage, weatherHour, weatherAssessment,
            weatherFailed)
    }

    // Paint edge to edge and pad the content by the system-bar insets manually.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // This inset goes on the scrolling content's bottom padding, not on the outer Column, so cards
    // can scroll under the navigation bar while the last card still clears it.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Column(
        modifier = Modifier.fillMaxSize().background(BkColor.screen).padding(top = topInset),
    ) {
        BkAppBar("Partenza", onBack = onBack, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        val current = detail.value
        // Branch order matters. While loading with no detail, the spinner shows. Once a detail
        // exists, the content stays visible even if isLoading is true again during a reload. Only
        // when neither holds does the error state appear.
        when {
            isLoading.value && current == null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
            }
            current != null -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 18.dp)
                        .padding(top = 14.dp, bottom = 24.dp + bottomInset),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    TourCard(
                        detail = current,
                        weatherHour = weatherHour.value,
                        weatherAssessment = weatherAssessment.value,
                        weatherFailed = weatherFailed.value,
                    )
                    // Tapping the seats card only raises the flag; the sheet itself is drawn after
                    // the main Column.
                    SeatsCard(current) { showNewSeats = true }
                    // The handler gets the external-link callback and the sheet holder, so the
                    // helper can either open a link or open the booking sheet.
                    BookingsCard(api, current.bookings) { booking ->
                        onBookingSelected(onOpenExternal, sheetBooking, booking)
                    }
                }
            }
            else -> {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                    BkEmptyState(
                        Icons.Filled.DirectionsBoat,
                        "Impossibile caricare la partenza",
                        message = errorMessage.value,
                    )
                    // onClick is not a suspend context, so the reload runs in the screen's
                    // composition-scoped coroutine scope with the same holders as the first load.
                    BkGhostButton(
                        "Riprova",
                        onClick = {
                            scope.launch {
                                loadDeparture(api, departureKey, isLoading, detail,
                                    errorMessage, weatherHour, weatherAssessment,
                                    weatherFailed)
                            }
                        },
                        modifier = Modifier.padding(horizontal = 24.dp),
                    )
                }
            }
        }
    }

    // Declared after the Column so it draws on top of the screen content. The title falls back to
    // "Partenza" when no detail is loaded.
    sheetBooking.value?.let { booking ->
        BkBookingSheet(
            api = api,
            booking = booking,
            sessionTitle = detail.value?.title ?: "Partenza",
            onMutated = { mutated -> onBookingMutated(onMutated, detail, mutated) },
            onDismiss = { sheetBooking.value = null },
        )
    }
    // The seats sheet needs a loaded detail; with a null detail the flag can stay true while
    // nothing is drawn.
    if (showNewSeats) {
        detail.value?.let { d ->
            NewSeatsSheet(
                api = api,
                detail = d,
                onSaved = {
                    onSeatsSaved(scope, onMutated, api, departureKey, isLoading,
                        detail, errorMessage, weatherHour,
                        weatherAssessment, weatherFailed)
                },
                onDismiss = { showNewSeats = false },
            )
        }
    }
}
