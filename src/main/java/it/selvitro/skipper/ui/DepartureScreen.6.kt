/*
 * Composable screen that loads one departure by key and shows its tour, seats and bookings cards,
 * opening a sheet for a tapped booking. The departure from api.departure goes into detail, then
 * api.weather adds the hour that matches the departure time. Booking edits patch detail locally,
 * while deletions reload everything; both call onMutated.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.WeatherHour
import kotlinx.coroutines.launch

@Composable
fun DepartureScreen(
    api: SkipperApi,
    departureKey: String,
    onBack: () -> Unit,
    onOpenExternal: (String) -> Unit,
    onMutated: () -> Unit = {},
) {
    // Needed because onDeleted is a plain callback, so the reload after a deletion has to be
    // launched into a coroutine.
    val scope = rememberCoroutineScope()
    // When non-null, BookingSheet is shown for this booking.
    var sheetBooking by remember { mutableStateOf<DepartureBooking?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<DepartureDetail?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var weatherHour by remember { mutableStateOf<WeatherHour?>(null) }
    var weatherAssessment by remember { mutableStateOf<String?>(null) }
    var weatherFailed by remember { mutableStateOf(false) }

    // Loads the departure, then the weather for its date; a weather failure only sets weatherFailed.
    suspend fun load() {
        isLoading = true
        try {
            // If this throws, detail keeps its previous value, so a failed reload still shows the
            // old cards along with the error text.
            detail = api.departure(departureKey)
            errorMessage = null
        } catch (e: Exception) {
            errorMessage = e.message ?: "Errore di caricamento."
        }
        isLoading = false
        // Weather is fetched whenever some detail exists, including an old one left after a failed
        // reload.
        val d = detail ?: return
        runCatching { api.weather(d.date) }
            .onSuccess { day ->
                weatherHour = weatherHourAt(day.hours, d.departureTime)
                weatherAssessment = day.summary?.assessment
                weatherFailed = false
            }
            .onFailure { weatherFailed = true }
    }

    fun updateBooking(updated: DepartureBooking) {
        // Swaps in the booking whose id matches and keeps list order; with no match the list is
        // unchanged, and nothing is re-fetched.
        detail = detail?.let { d -> d.copy(bookings = d.bookings.map { if (it.id == updated.id) updated else it }) }
        onMutated()
    }

    // Keyed on departureKey, so only a new key restarts loading, not plain recomposition.
    LaunchedEffect(departureKey) { load() }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val value = detail
        if (value != null) {
            TourCard(value, weatherHour, weatherAssessment, weatherFailed)
            SeatsCard(value)
            BookingsCard(
                api,
                value.bookings,
                onOpen = { b ->
                    if (b.isExternal) {
                        // External bookings are handed to the caller by id instead of opening the
                        // sheet.
                        onOpenExternal(b.id)
                    } else {
                        sheetBooking = b
                    }
                },
            )
        }

        // The spinner shows only before the first detail arrives; during later reloads the
        // existing cards stay.
        if (isLoading && detail == null) {
            CircularProgressIndicator(color = SkipperRed)
        }

        if (errorMessage != null) {
            Text(
                text = "Errore: $errorMessage",
                color = SkipperRed,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
            )
        }
    }

    sheetBooking?.let { booking ->
        BookingSheet(
            api = api,
            booking = booking,
            onDismiss = { sheetBooking = null },
            onUpdated = { updated -> updateBooking(updated) },
            onDeleted = {
                scope.launch { load() }
                onMutated()
            },
        )
    }
}
