/*
 * Loads the shared-tour departures for the next seven days through SkipperApi and shows them as
 * cards grouped by day, each with seat counts, a seat-icon grid and an occupancy bar.
 * DeparturesScreen owns the state: one suspend load routine fills either the list or an error
 * message, and it runs on first entry, whenever reloadToken changes, and on pull-to-refresh. The
 * pure helpers turn the loaded list into day sections and Italian labels. UpcomingDepartureCard
 * and MiniSeat draw each departure, and tapping a card passes its departureKey to the caller.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Sailing
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.outlined.Sailing as OutlinedSailing
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkType
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.UpcomingDeparture
import it.selvitro.skipper.ui.components.bkNoRippleClickable

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Italian pattern with the full weekday, the unpadded day of month and the full month name; the
 * names come out lowercase, which is why departuresDayTitle uppercases the first character.
 */
private val DAY_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)
/** "Lunedì 27 aprile" from an ISO date (`yyyy-MM-dd`); unparseable input is returned unchanged. */
fun departuresDayTitle(wire: String): String = runCatching {
    // Any parse failure, including the "—" key that departuresByDay uses for undated departures,
    // falls through to getOrDefault and returns the input as it is.
    LocalDate.parse(wire).format(DAY_FORMAT).replaceFirstChar { it.uppercase() }
}.getOrDefault(wire)

/** "N liberi" / "1 libero" / "Completo". */
fun freeSeatsLabel(seatsFree: Int): String = when {
    // Negative counts also read as full, so 0 and -2 both give "Completo", while 3 gives "3
    // liberi".
    seatsFree <= 0 -> "Completo"
    seatsFree == 1 -> "1 libero"
    else -> "$seatsFree liberi"
}

/** Departure status → chip label and tone; null (or an unknown status shown as it is) when it has none. */
fun serviceStatusChip(status: String?): Pair<String, BkChipTone>? = when (status) {
    null -> null
    "open" -> "In vendita" to BkChipTone.Ok
    "full" -> "Completo" to BkChipTone.Amber
    "closed" -> "Chiusa" to BkChipTone.Muted
    "cancelled" -> "Annullata" to BkChipTone.Danger
    else -> status to BkChipTone.Neutral
}

/** Number of departures that still have at least one free seat. */
fun departuresWithFreeSeats(departures: List<UpcomingDeparture>): Int =
    departures.count { it.seatsFree > 0 }

/** Pure grouping by day: day → its departures, in order of first appearance. */
fun departuresByDay(departures: List<UpcomingDeparture>): List<Pair<String, List<UpcomingDeparture>>> {
    // Groups follow input order and are never sorted, so days appear chronologically only if the
    // list already is. Example: dates A, B, A give [(A, [first, third]), (B, [second])].
    val order = ArrayList<String>()
    val byDay = LinkedHashMap<String, MutableList<UpcomingDeparture>>()
    for (d in departures) {
        // Departures without a date are pooled under "—", which the day title then shows
        // unchanged.
        val key = d.date ?: "—"
        byDay.getOrPut(key) {
            // getOrPut runs this block only for a key not yet in the map, so each day enters order
            // exactly once.
            order.add(key); mutableListOf()
        }.add(d)
    }
    // Every key in order was put into byDay, so the emptyList fallback is never reached.
    return order.map { it to (byDay[it] ?: emptyList()) }
}

// ─── Screen ─────────────────────────────────────────────────────────────────────

/**
 * Upcoming departures grouped by day, each card showing seats and occupancy; tapping a card opens
 * that departure.
 *
 * @param api        client used to load the departures.
 * @param reloadToken a new value triggers a reload.
 */
@Composable
fun DeparturesScreen(
    api: SkipperApi,
    reloadToken: Int,
    onBack: () -> Unit,
    onOpenDeparture: (departureKey: String) -> Unit,
) {
    StatusBarIcons(dark = false)
    // Stays null until the first successful load; null versus an empty list decides between
    // spinner or error and the empty state below.
    var departures by remember { mutableStateOf<List<UpcomingDeparture>?>(null) }
    // Starts true so the first frame shows the spinner; with false, a null list would fall into
    // the error branch with no message.
    var isLoading by remember { mutableStateOf(true) }
    // Drives only the pull indicator; it is raised and lowered around the load launched by
    // onRefresh.
    var isRefreshing by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    /** Load the departures (shared by screen entry, reload and pull-to-refresh); skeleton only when asked. */
    suspend fun load(showSkeleton: Boolean) {
        // Reloads pass false, so only the first load raises isLoading, and the spinner never
        // replaces a list already on screen.
        if (showSkeleton) isLoading = true
        try {
            // A success replaces the whole list and clears any earlier error.
            departures = api.upcomingDepartures(days = 7).departures
            errorMessage = null
        } catch (e: Exception) {
            // On failure the previous list is kept. The message is rendered only when no list
            // exists, so a failed refresh leaves the old cards visible.
            errorMessage = e.message ?: "Errore di caricamento."
        }
        // Reached after both success and failure, so the spinner always gives way to the list or
        // the error state.
        isLoading = false
    }

    // Initial load, with the loading indicator.
    LaunchedEffect(Unit) { load(showSkeleton = true) }
    // Reload whenever reloadToken changes.
    var lastToken by remember { mutableStateOf(reloadToken) }
    // lastToken starts equal to reloadToken, so on first composition this effect does nothing and
    // only the Unit effect loads, avoiding two requests at entry. A later token change restarts
    // this effect and reloads without the spinner.
    LaunchedEffect(reloadToken) {
        if (reloadToken != lastToken) {
            lastToken = reloadToken
            load(showSkeleton = false)
        }
    }

    // Status bar height becomes the column's top padding. Navigation bar height is added to the
    // bottom padding of the scrolled list, so the last card can scroll clear of the bar.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Column(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .padding(top = topInset),
    ) {
        BkAppBar("Tour & Posti", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)

        // A local copy lets the compiler smart-cast to non-null; a delegated var property cannot
        // be smart-cast.
        val departuresNonNull = departures
        when {
            // Spinner only while the first load runs with nothing loaded yet; once a list exists,
            // this branch is not chosen again.
            isLoading && departuresNonNull == null -> Box(
                Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = BkColor.azure) }

            // Taken for any loaded list, including one kept after a failed refresh.
            departuresNonNull != null -> {
                // Pull-to-refresh.
                val pullState = rememberPullToRefreshState()
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        scope.launch {
                            // load catches errors from the API call itself, so isRefreshing
                            // returns to false after a failed refresh too.
                            isRefreshing = true
                            load(showSkeleton = false)
                            isRefreshing = false
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    state = pullState,
                    indicator = {
                        PullToRefreshDefaults.Indicator(
                            state = pullState,
                            isRefreshing = isRefreshing,
                            modifier = Modifier.align(Alignment.TopCenter),
                            containerColor = BkColor.card, color = BkColor.azure,
                        )
                    },
                ) {
                    if (departuresNonNull.isEmpty()) {
                        // Scrollable container → pull-to-refresh works on the empty state too.
                        Column(
                            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Center,
                        ) {
                            BkEmptyState(
                                icon = Icons.Filled.Waves,
                                title = "Nessuna partenza in programma",
                                message = "I tour condivisi dei prossimi giorni compariranno qui.",
                            )
                        }
                    } else {
                        Column(
                            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                                .padding(horizontal = 18.dp)
                                .padding(top = 14.dp, bottom = 24.dp + bottomInset),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Regrouped from the current list every time this column recomposes.
                            val byDay = departuresByDay(departuresNonNull)
                            byDay.forEach { (day, items) ->
                                BkLabel(
                                    text = departuresDayTitle(day),
                                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                                )
                                items.forEach { d ->
                                    UpcomingDepartureCard(d) { onOpenDeparture(d.departureKey) }
                                }
                            }
                        }
                    }
                }
            }

            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Reached only when no load is running and no list has ever loaded, which means
                // the first load failed. The message is the exception text or the generic fallback
                // from load.
                BkEmptyState(
                    icon = Icons.Filled.Sailing,
                    title = "Impossibile caricare le partenze",
                    message = errorMessage,
                )
            }
        }
    }
}

/**
 * One departure card: a header with title, time, boat and seat counts, an optional seat grid, an
 * occupancy bar, and a footer with status chip and booking count. The whole card is the tap
 * target.
 */
@Composable
private fun UpcomingDepartureCard(dep: UpcomingDeparture, onTap: () -> Unit) {
    BkCard(
        modifier = Modifier.fillMaxWidth().bkNoRippleClickable(onTap),
        radius = 14.dp,
    ) {
        // The occupancy bar below divides seatsTaken by seatsMax: 3 of 8 gives 0.375, an
        // overbooked 10 of 8 is clamped to 1, and seatsMax 0 shows an empty bar instead of
        // dividing by zero.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Title + available seats.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) gives the title column only the width left after the seat column, so
                // long titles wrap or ellipsize instead of pushing the counts off the card.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = dep.title ?: "Tour condiviso",
                        style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(Icons.Filled.Schedule, contentDescription = null, tint = BkColor.faint, modifier = Modifier.size(11.dp))
                        Text(
                            text = dep.departureTime ?: "—",
                            style = TextStyle(color = BkColor.azure2, fontSize = 12.5.sp, fontWeight = FontWeight.Black),
                        )
                        // An empty boat name is treated like null, so no dangling "· " separator
                        // is shown.
                        val boat = dep.boatName?.takeIf { it.isNotEmpty() }
                        if (boat != null) {
                            Text(
                                text = "· $boat",
                                style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // Green while any seat is free; amber when seatsFree is zero or less, matching
                    // the "Completo" label.
                    Text(
                        text = freeSeatsLabel(dep.seatsFree),
                        style = BkType.numberStyle(17.sp, FontWeight.Black)
                            .copy(color = if (dep.seatsFree > 0) BkColor.ok else BkColor.amber),
                    )
                    // Raw taken over max, such as "5/8"; it is not derived from seatsFree.
                    Text(
                        text = "${dep.seatsTaken}/${dep.seatsMax}",
                        style = TextStyle(color = BkColor.faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }

            // Seat grid — one sailboat per seat, shown only for 1 to 16 seats.
            if (dep.seatsMax in 1..16) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The number of icons follows the entries of dep.seats, one MiniSeat each,
                    // while the visibility check above tests seatsMax.
                    for (r in dep.seats) MiniSeat(r.sold)
                }
            }

            // Occupancy bar — width = taken/tot.
            LinearProgressIndicator(
                progress = {
                    if (dep.seatsMax > 0) {
                        (dep.seatsTaken.toFloat() / dep.seatsMax.toFloat()).coerceIn(0f, 1f)
                    } else 0f
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)),
                color = BkColor.teal, trackColor = BkColor.fieldBg,
            )

            // Service status + booking count + open.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // When serviceStatusChip yields null for a status, no chip is drawn and the
                // booking text moves to the start.
                serviceStatusChip(dep.status)?.let { (label, tone) ->
                    BkChip(text = label, tone = tone)
                }
                // Singular only for exactly one booking; zero reads "0 prenotazioni".
                Text(
                    text = if (dep.bookingsCount == 1) "1 prenotazione" else "${dep.bookingsCount} prenotazioni",
                    style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                )
                // Takes all remaining width, pushing the chevron to the card's right edge.
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Filled.ChevronRight, contentDescription = null,
                    tint = BkColor.faint, modifier = Modifier.size(13.dp),
                )
            }
        }
    }
}

/** A single seat (sailboat icon): sold on a teal background, free with a dashed outline. */
@Composable
private fun MiniSeat(sold: Boolean) {
    // Same 6dp radius as the dashed outline drawn for free seats, so both seat states share one
    // outline.
    val shape = RoundedCornerShape(6.dp)
    val fill = if (sold) {
        Modifier.background(BkColor.tealBg, shape)
    } else {
        // For a free seat, the outline is stroked behind the icon over the whole box. The dash
        // intervals 6f and 5f are pixels, so dash length does not scale with density, while the
        // 1.2dp stroke width does.
        Modifier.drawBehind {
            val r = 6.dp.toPx()
            drawRoundRect(
                color = BkColor.line2,
                cornerRadius = CornerRadius(r, r),
                style = Stroke(
                    width = 1.2f.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)),
                ),
            )
        }
    }
    // fill is applied after size, so the teal background or dashed outline covers the full 22dp
    // box.
    Box(Modifier.size(22.dp).then(fill), contentAlignment = Alignment.Center) {
        // Filled teal sailboat for a sold seat; outlined sailboat in the outline colour for a free
        // one.
        Icon(
            imageVector = if (sold) Icons.Filled.Sailing else Icons.Outlined.OutlinedSailing,
            contentDescription = null,
            tint = if (sold) BkColor.teal else BkColor.line2,
            modifier = Modifier.size(13.dp),
        )
    }
}
