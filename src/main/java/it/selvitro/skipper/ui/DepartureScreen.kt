/*
 * One shared-tour departure: the screen that loads it (a spinner, the detail cards, or an error
 * with a retry button), the helpers that load it and report changes to it, its tour, seats and
 * bookings cards, and the display helpers of the booking screens: a group colour palette, Italian
 * date and euro formatting, and mapping a booking status to a chip label and tone. The screen's
 * state lives in remembered holders handed to top-level helpers (loadDeparture, onSeatsSaved,
 * onBookingMutated, onBookingSelected); picking a booking or the seats card opens a sheet, and
 * each sheet reports changes back through the same helpers.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.Sailing as SailingOutlined
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.DepartureDetail
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.WeatherHour
import it.selvitro.skipper.data.seatGroups
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Palette for booking groups.
 */
val SEAT_GROUP_PALETTE: List<Color> = listOf(
    BkColor.azure,
    BkColor.teal,
    BkColor.amber,
    BkColor.violet,
    BkColor.ok,
)

/** Formats an ISO date in Italian; falls back to the raw value if it can't be parsed. */
fun humanDate(wire: String): String = runCatching {
    // LocalDate.parse accepts only ISO dates such as 2024-06-01; any parse failure returns the
    // input unchanged.
    LocalDate.parse(wire).format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ITALIAN))
}.getOrElse { wire }

fun euro(value: Double): String {
    val format = NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
        currency = Currency.getInstance("EUR")
        // Whole amounts print without cents: 120.0 has no remainder and shows no decimals, while
        // 120.5 shows two.
        maximumFractionDigits = if (value % 1.0 == 0.0) 0 else 2
    }
    return format.format(value)
}

/** Booking status → chip label and tone. */
fun bookingStatusLabel(status: String?, depositPaid: Boolean): Pair<String, BkChipTone> = when {
    status == "cancelled" -> "Annullata" to BkChipTone.Danger
    // Cancelled is checked first, so it wins over a paid deposit; a pending booking with its
    // deposit paid shows as confirmed.
    status == "confirmed" || depositPaid -> "Confermata" to BkChipTone.Ok
    // An unknown status is shown as its raw text, and a null status as a dash.
    status == "pending" -> "In attesa" to BkChipTone.Amber
    else -> (status ?: "—") to BkChipTone.Neutral
}

/**
 * The callbacks are nullable and are only passed through to helpers and sheets; a caller may pass
 * null instead.
 */
@Composable
fun DepartureScreen(
    api: SkipperApi,
    departureKey: String,
    onBack: () -> Unit,
    /** Called with the id of a hand-logged (external) booking, which opens as an external service. */
    onOpenExternal: ((String) -> Unit)? = null,
    /** Called after a booking or seat change has been made. */
    onMutated: (() -> Unit)? = {},
    /** Called with the chat thread the booking sheet opened. */
    onOpenChat: ((String) -> Unit)? = null,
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
            onOpenChat = onOpenChat,
            onOpenExternal = onOpenExternal,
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

/**
 * Loads the departure, then the weather for its date; a weather failure only sets weatherFailed.
 * If the departure fails, detail keeps its previous value, so a failed reload still shows the old
 * cards.
 */
suspend fun loadDeparture(
    api: SkipperApi,
    departureKey: String,
    isLoading: MutableState<Boolean>,
    detail: MutableState<DepartureDetail?>,
    errorMessage: MutableState<String?>,
    weatherHour: MutableState<WeatherHour?>,
    weatherAssessment: MutableState<String?>,
    weatherFailed: MutableState<Boolean>,
) {
    isLoading.value = true
    try {
        detail.value = api.departure(departureKey)
        errorMessage.value = null
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "Errore di caricamento."
    }
    isLoading.value = false
    // Weather is fetched whenever some detail exists, including an old one left after a failed
    // reload.
    val d = detail.value ?: return
    runCatching { api.weather(d.date) }
        .onSuccess { day ->
            weatherHour.value = weatherHourAt(day.hours, d.departureTime)
            weatherAssessment.value = day.summary?.assessment
            weatherFailed.value = false
        }
        .onFailure { weatherFailed.value = true }
}

/** After seats were sold: reloads the departure and tells the caller. */
fun onSeatsSaved(
    scope: CoroutineScope,
    onMutated: (() -> Unit)?,
    api: SkipperApi,
    departureKey: String,
    isLoading: MutableState<Boolean>,
    detail: MutableState<DepartureDetail?>,
    errorMessage: MutableState<String?>,
    weatherHour: MutableState<WeatherHour?>,
    weatherAssessment: MutableState<String?>,
    weatherFailed: MutableState<Boolean>,
) {
    scope.launch {
        loadDeparture(api, departureKey, isLoading, detail, errorMessage, weatherHour, weatherAssessment, weatherFailed)
    }
    onMutated?.invoke()
}

/**
 * Swaps in the booking whose id matches and keeps list order; with no match the list is
 * unchanged, and nothing is re-fetched.
 */
fun onBookingMutated(onMutated: (() -> Unit)?, detail: MutableState<DepartureDetail?>, mutated: DepartureBooking) {
    detail.value = detail.value?.let { d -> d.copy(bookings = d.bookings.map { if (it.id == mutated.id) mutated else it }) }
    onMutated?.invoke()
}

/** External bookings are handed to the caller by id instead of opening the sheet. */
fun onBookingSelected(
    onOpenExternal: ((String) -> Unit)?,
    sheetBooking: MutableState<DepartureBooking?>,
    booking: DepartureBooking,
) {
    if (booking.isExternal) onOpenExternal?.invoke(booking.id) else sheetBooking.value = booking
}

// The TourCard composable lays out one departure with its boat image, times and weather line.
@Composable
private fun TourCard(
    detail: DepartureDetail,
    weatherHour: WeatherHour?,
    weatherAssessment: String?,
    weatherFailed: Boolean,
) {
    BkCard(Modifier.fillMaxWidth()) {
        Column {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // One shape serves both clip and background, so the image and the fallback box
                // have the same rounded corners.
                val thumb = RoundedCornerShape(10.dp)
                // Both branches use the same 72×48 size, so the header row keeps its layout
                // whether or not the boat has an image URL.
                if (detail.boat.imageUrl != null) {
                    AsyncImage(
                        model = detail.boat.imageUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        placeholder = rememberVectorPainter(Icons.Filled.DirectionsBoat),
                        modifier = Modifier.size(72.dp, 48.dp)
                            .clip(thumb).background(BkColor.card2, thumb),
                    )
                } else {
                    Box(
                        Modifier.size(72.dp, 48.dp).clip(thumb).background(BkColor.card2, thumb),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.DirectionsBoat, null,
                            tint = BkColor.faint, modifier = Modifier.size(18.dp))
                    }
                }
                // weight(1f) gives the text column all the width left beside the fixed thumbnail,
                // so long titles wrap and then ellipsize within that space.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(detail.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = TextStyle(color = BkColor.ink, fontSize = 16.sp,
                            fontWeight = FontWeight.Black))
                    Text("${detail.boat.name} · ${detail.boat.maxGuests} posti",
                        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Schedule, null,
                            tint = BkColor.faint, modifier = Modifier.size(11.dp))
                        // The list is built before joining, so optional parts that are absent
                        // leave no stray " · " separators. The date always comes first.
                        Text(
                            buildList {
                                add(humanDate(detail.date))
                                detail.departureTime?.let { add(it) }
                                // A null, zero or negative duration is dropped entirely rather
                                // than shown as "0h".
                                detail.durationMin?.takeIf { it > 0 }?.let {
                                    // Whole hours are always shown, and minutes only when the
                                    // duration is not a whole number of hours. For example, 95
                                    // gives "1h 35min", 120 gives "2h" and 45 gives "0h 45min".
                                    add("${it / 60}h" + if (it % 60 != 0) " ${it % 60}min" else "")
                                }
                            }.joinToString(" · "),
                            style = TextStyle(color = BkColor.muted, fontSize = 12.sp),
                        )
                    }
                }
            }

            // Riga meteo: una riga, se c'è un'ora meteo o il caricamento è fallito.
            if (weatherHour != null || weatherFailed) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp)
                        .background(BkColor.azure.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When the hour is absent, which here means loading failed, weatherIconFor
                    // receives a null code, and the faint tint marks the line as unavailable.
                    Icon(
                        weatherIconFor(weatherHour?.weatherCode), null,
                        tint = if (weatherHour != null) BkColor.azure else BkColor.faint,
                        modifier = Modifier.size(12.dp),
                    )
                    // The same fallback text covers both cases: a failed load with no hour, and an
                    // hour whose formatted line comes out empty.
                    Text(
                        text = weatherHour?.let { hour ->
                            weatherHourLine(hour).ifEmpty { "Meteo non disponibile" }
                        } ?: "Meteo non disponibile",
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                        style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold),
                    )
                    // The assessment pill depends on the hour being present, so weatherAssessment
                    // is ignored when only weatherFailed caused the strip to show.
                    if (weatherHour != null) {
                        AssessmentPill(weatherAssessment)
                    }
                }
            }
        }
    }
}

// Seat-occupancy card for a departure.
@Composable
private fun SeatsCard(detail: DepartureDetail, onFreeSeat: () -> Unit = {}) {
    BkCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BkLabel("Riempimento ${detail.seatsTaken}/${detail.seatsMax}")
            // The fraction is kept as a lambda remembered per detail, so it is rebuilt only when a
            // different detail arrives, and it is passed to the indicator's lambda-based progress
            // parameter.
            val progress = remember(detail) {
                {
                    // A zero or negative seat limit gives 0 instead of dividing by zero.
                    // Overbooking is clamped, so 12 taken of 10 shows a full bar, while 7 of 10
                    // gives 0.7.
                    if (detail.seatsMax > 0) (detail.seatsTaken.toFloat() / detail.seatsMax).coerceIn(0f, 1f) else 0f
                }
            }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = BkColor.teal,
                trackColor = BkColor.fieldBg,
            )
            // Seat boxes grouped by booking.
            val groups = seatGroups(detail.bookings.map { it.guests }, detail.seatsMax)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                groups.forEachIndexed { gi, grp ->
                    val col = SEAT_GROUP_PALETTE[gi % SEAT_GROUP_PALETTE.size]
                    for (si in 0 until grp.seats) {
                        // Only the final tile of a group that reports free seats is marked. It
                        // becomes tappable and shows a small plus badge, while the other occupied
                        // tiles ignore taps.
                        val last = si == grp.seats - 1 && grp.free > 0
                        Box(
                            Modifier.size(28.dp).clip(RoundedCornerShape(7.dp))
                                .background(col.copy(alpha = 0.12f))
                                .then(
                                    if (last) Modifier.clickable(onClickLabel = "Vendi l'ultimo posto", onClick = onFreeSeat)
                                    else Modifier,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            SeatBoat(col, 14.dp)
                            if (last) {
                                Icon(Icons.Filled.Add, null, tint = col, modifier = Modifier.size(11.dp).align(Alignment.BottomEnd))
                            }
                        }
                    }
                }
                // One uncoloured tile is drawn for each free seat, summed over all groups, and
                // each tile calls onFreeSeat. The first tile gets the single-seat label and the
                // rest get the plural label, whose count comes from detail rather than from the
                // groups.
                for (i in 0 until groups.sumOf { it.free }) {
                    // Empty seat: tap to sell one.
                    Box(
                        Modifier.size(28.dp).clip(RoundedCornerShape(7.dp))
                            .clickable(onClickLabel = if (i == 0) "Vendi l'ultimo posto" else "Vendi posti (${detail.seatsMax - detail.seatsTaken} liberi)", onClick = onFreeSeat),
                        contentAlignment = Alignment.Center,
                    ) { SeatBoat(null, 14.dp) }
                }
            }
            // Button to sell the remaining free seats.
            val free = (detail.seatsMax - detail.seatsTaken).coerceAtLeast(0)
            // The remaining count is clamped at zero, so an overbooked departure hides the button.
            // With 7 of 10 taken it reads "Vendi posti (3 liberi)", and with exactly one seat left
            // it switches to the singular text.
            if (free > 0) {
                BkGhostButton(
                    text = if (free == 1) "Vendi l'ultimo posto" else "Vendi posti ($free liberi)",
                    onClick = onFreeSeat,
                    icon = Icons.Filled.Add,
                )
            }
            // The legend appears only when there is at least one booking, so an empty departure
            // shows just the bar and the tiles.
            if (detail.bookings.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    detail.bookings.forEachIndexed { i, b ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SeatBoat(SEAT_GROUP_PALETTE[i % SEAT_GROUP_PALETTE.size], 14.dp)
                            // A booking without a name falls back to a generic guest label, and
                            // the seat word is singular only for exactly one guest.
                            val guestName = b.guestName ?: "Ospite"
                            Text(
                                "$guestName · ${b.guests} ${if (b.guests == 1) "posto" else "posti"}",
                                style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This closing entry uses the same null colour as the free-seat tiles, so
                        // it labels them.
                        SeatBoat(null, 14.dp)
                        Text(
                            "Libero",
                            style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
        }
    }
}

/** Boat icon for a seat: filled in the given color when taken, outlined in the
 *  line color when free. */
@Composable
private fun SeatBoat(color: Color?, size: Dp = 22.dp) {
    // The null contentDescription makes the icon decorative, so screen readers skip it.
    Icon(
        imageVector = if (color != null) Icons.Filled.Sailing else Icons.Outlined.SailingOutlined,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = color ?: BkColor.line2
    )
}

// ─── Bookings card ──────────────────────────────────────────────────────────

@Composable
private fun BookingsCard(
    api: SkipperApi,
    bookings: List<DepartureBooking>,
    onOpen: (DepartureBooking) -> Unit
) {
    BkCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only exactly one booking uses the singular, so an empty list reads "0 prenotazioni".
            BkLabel(if (bookings.size == 1) "1 prenotazione" else "${bookings.size} prenotazioni")
            if (bookings.isEmpty()) {
                Text("Nessun ospite a bordo, per ora.",
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
            }
            // The divider is skipped at index 0, so it only appears between rows. With a
            // five-color palette, the sixth booking (index 5) reuses the first color. An empty
            // palette would make the modulo throw.
            bookings.forEachIndexed { i, b ->
                if (i > 0) HorizontalDivider(thickness = 1.dp, color = BkColor.line)
                // Per-booking seat-group color, cycling through the palette.
                val gridColor = SEAT_GROUP_PALETTE[i % SEAT_GROUP_PALETTE.size]
                // The lambda ties the row's no-argument callback to this booking, so onOpen always
                // receives the tapped one.
                BkBookingRow(api = api, b = b, gridColor = gridColor, onOpen = { onOpen(b) })
            }
        }
    }
}
