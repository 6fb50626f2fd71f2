/*
 * The planning screen over SkipperPlanningStore: one day with previous and next, its weather
 * (WeatherStrip), and a lane per boat (the last one for what has no boat yet) with the day's items
 * by time. An item moves to another boat from its "Sposta" menu; a pending request is confirmed or
 * declined in place. The store's notices show as a toast, its error over the lanes.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ViewTimeline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.BkType
import it.selvitro.skipper.data.BoatLane
import it.selvitro.skipper.data.BoatPlanningItem
import it.selvitro.skipper.data.SkipperApi
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Planning del giorno, una corsia per barca; [initialDay] (ISO) è il giorno mostrato all'apertura, oggi se null. */
@Composable
fun PlanningScreen(api: SkipperApi, onBack: () -> Unit, initialDay: String? = null) {
    // This scope is handed to the store. Coroutines started on it are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Keying on initialDay builds a new store when a different day is passed in. LocalDate.parse
    // expects an ISO date and throws on a malformed one. With no day given, the store opens on
    // today's date in SKIPPER_ROME_ZONE. onMutated does nothing here.
    val store = remember(initialDay) {
        SkipperPlanningStore(api, scope, onMutated = {}, initialDate = initialDay?.let(LocalDate::parse) ?: LocalDate.now(SKIPPER_ROME_ZONE))
    }
    // Keyed on the store, the first load runs once per store instance and runs again only when a
    // new store is built.
    LaunchedEffect(store) { loadPlanningStore(store) }

    Box(Modifier.fillMaxSize().background(BkColor.screen)) {
        Column(Modifier.fillMaxSize()) {
            BkAppBar("Planning", onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The arrows shift the date by one day in either direction through store.goTo.
                    // Loading that day is left to the store.
                    IconButton({ store.goTo(store.date.minusDays(1)) }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Giorno precedente", tint = BkColor.ink)
                    }
                    Text(
                        CalendarText.dayTitle(store.date.toString()), Modifier.weight(1f),
                        style = BkType.titleStyle(20.sp).copy(color = BkColor.ink), textAlign = TextAlign.Center,
                    )
                    IconButton({ store.goTo(store.date.plusDays(1)) }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Giorno successivo", tint = BkColor.ink)
                    }
                }
                // The day is read once into a local val, so the `when` below can smart-cast it and
                // every branch sees the same value.
                val day = store.day
                // The weather strip is marked failed only after the day itself has loaded and
                // loading has ended with no weather. A weather request still in flight, or a
                // failed day, does not flag it.
                WeatherStrip(store.weather, failed = day != null && !store.loading && store.weather == null)
                // The store's error shows above the lanes even when a day is displayed.
                store.error?.let { Text(it, style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) }
                when {
                    // The spinner replaces the lanes only when no day has been loaded yet. During
                    // a reload with a day already present, the `else` branch keeps showing the
                    // previous lanes. That branch gives each lane the items whose boatId equals
                    // the lane's boatId.
                    day == null && store.loading -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = BkColor.azure)
                    }
                    // No day and no loading in progress means the load failed. "Riprova" starts
                    // reloadPlanningStore on the screen's scope.
                    day == null -> {
                        BkEmptyState(Icons.Filled.ViewTimeline, "Impossibile caricare il planning")
                        BkPrimaryButton("Riprova", { scope.launch { reloadPlanningStore(store) } })
                    }
                    else -> day.lanes.forEach { lane ->
                        PlanningLane(lane, day.items.filter { it.boatId == lane.boatId }, day.lanes, store)
                    }
                }
            }
        }
        // The store's notice is wrapped as a neutral toast. Dismissing it clears the notice on the
        // store directly.
        BkToast(store.notice?.let { BkToastData(it, BkChipTone.Neutral) }, { store.notice = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp))
    }
}

/** Una corsia: la barca (o "Da assegnare") e le sue voci del giorno. */
@Composable
private fun PlanningLane(lane: BoatLane, items: List<BoatPlanningItem>, lanes: List<BoatLane>, store: SkipperPlanningStore) {
    // Each lane card is tagged with the lane id, for example `lane-<id>`.
    BkCard(Modifier.fillMaxWidth().testTag("lane-${lane.id}")) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(lane.name, Modifier.weight(1f), style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
                // The seat count appears only for a positive maxGuests. The closed chip appears
                // only when the status is exactly "closed".
                if (lane.maxGuests > 0) BkLabel("${lane.maxGuests} posti")
                if (lane.status == "closed") BkChip("Chiusa", tone = BkChipTone.Danger)
            }
            if (items.isEmpty()) Text("Niente in programma.", style = TextStyle(color = BkColor.faint, fontSize = 13.sp))
            // Move targets are the lanes that have a boat and differ from the item's own boat. For
            // lanes A, B and the unassigned one, an item on A can go only to B, and an unassigned
            // item can go to A or B. The unassigned lane is never a target.
            items.forEach { PlanningItemRow(it, lanes.filter { l -> l.boatId != null && l.boatId != it.boatId }, store) }
        }
    }
}

/** Una voce: ora, titolo, ospite, posti e stato, con Sposta e, per una richiesta, Conferma e Rifiuta. */
@Composable
private fun PlanningItemRow(item: BoatPlanningItem, targets: List<BoatLane>, store: SkipperPlanningStore) {
    // Each row keeps its own menu flag, so opening one row's menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (item.kind == "block") CalendarPalette.closed else BkColor.card2)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // An item with no slot time shows a dash in place of the time.
            Text(item.slotTime ?: "—", style = BkType.numberStyle(13.sp).copy(color = BkColor.ink))
            Column(Modifier.weight(1f)) {
                Text(item.title, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold), maxLines = 1)
                // listOfNotNull drops the missing parts, and the seats part is present only when
                // seatsMax is positive. With no guest, format, external label or route, and seats
                // 3 of 8, the line reads "3/8 posti".
                val line = listOfNotNull(
                    item.guestName, item.charterFormatLabel, item.externalLabel,
                    "${item.seatsTaken}/${item.seatsMax} posti".takeIf { item.seatsMax > 0 }, item.routeLine,
                ).joinToString(" · ")
                // When every part is missing, the joined line is empty and is not drawn.
                if (line.isNotEmpty()) Text(line, style = TextStyle(color = BkColor.muted, fontSize = 12.sp), maxLines = 1)
            }
            // The overlap chip and the request chip are independent, so a pending request that
            // overlaps shows both.
            if (item.conflict) BkChip("Sovrapposta", tone = BkChipTone.Amber)
            if (item.kind == "request") BkChip("Da confermare", tone = BkChipTone.Amber)
        }
        // Closed-boat blocks stay where they are and take no action.
        if (item.kind != "block") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Confirm and decline both go through store.decide, with true for confirm and
                // false for decline.
                if (item.kind == "request") {
                    TextButton({ store.decide(item, true) }) { Text("Conferma", color = BkColor.ok, fontWeight = FontWeight.Bold) }
                    TextButton({ store.decide(item, false) }) { Text("Rifiuta", color = BkColor.danger, fontWeight = FontWeight.Bold) }
                }
                // With no other boat available, for example a one-boat fleet and an item already
                // on that boat, the "Sposta" button is left out.
                if (targets.isNotEmpty()) Box {
                    TextButton({ menu = true }) { Text("Sposta", color = BkColor.azure, fontWeight = FontWeight.Bold) }
                    DropdownMenu(menu, onDismissRequest = { menu = false }, containerColor = BkColor.card) {
                        targets.forEach { lane ->
                            DropdownMenuItem(
                                text = { Text("Su ${lane.name}") },
                                onClick = { menu = false; store.move(item, lane.boatId ?: return@DropdownMenuItem) },
                            )
                        }
                    }
                }
            }
        }
    }
}
