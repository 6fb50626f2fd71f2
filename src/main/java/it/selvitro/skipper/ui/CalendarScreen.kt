/*
 * The calendar screen: the boat filter, the month grid (MonthCard) and the selected day's agenda
 * (DayPanel), one under the other. The month loads through CalendarState and its cache; closing or
 * reopening the day goes through mutate, and "Chiudi un periodo" opens the closure sheet for the
 * boat chosen in the filter. An outing tapped in the agenda goes to onOpenOuting, a new outing to
 * onNewCharter with the day and the boat, the day's hours to onOpenHours.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.BkType
import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.CalendarMonthResponse
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Headers run Monday to Sunday, and each row of seven keys in the week loop sits under them one by
 * one, so the grid has to come in that order.
 */
private val WEEKDAYS = listOf("Lun", "Mar", "Mer", "Gio", "Ven", "Sab", "Dom")

/** Calendario del mese con l'agenda del giorno scelto; [initialDay] apre quel giorno (ISO). */
@Composable
fun CalendarScreen(
    api: SkipperApi,
    onBack: () -> Unit,
    onOpenOuting: (CalendarOuting) -> Unit,
    onNewCharter: (CharterPrefill) -> Unit,
    onOpenHours: (String) -> Unit,
    initialDay: String? = null,
    onMutated: () -> Unit = {},
) {
    // Clicks start their suspend loads in this scope, which belongs to the composition, so they
    // are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // A new initialDay builds a fresh CalendarState with an empty CalendarCache, and the
    // LaunchedEffect keyed on state starts over for it; today's date in Rome is read only when the
    // state is built.
    val state = remember(initialDay) { CalendarState(api, CalendarText.romeToday(), CalendarCache(), initialDay) }
    // Shared with mutate through DayPanelContent: it disables the close and reopen buttons and
    // makes a second mutate return at once.
    val busy = remember { mutableStateOf(false) }
    // Null means no toast is showing; the dismiss callback of BkToast clears it again.
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // Handed to refreshCalendar with the state, and read by the refresh button and by the closure
    // sheet's dismiss, so both refresh paths share one flag.
    val refreshing = remember { mutableStateOf(false) }
    var closureSheet by remember { mutableStateOf(false) }
    // Runs once for each CalendarState and is cancelled if the state is replaced, so a stale month
    // never lands in a newer state.
    LaunchedEffect(state) { loadCalendar(state) }

    // The Box lets the toast sit over the bottom of the scrolling content instead of taking space
    // in the column.
    Box(Modifier.fillMaxSize().background(BkColor.screen)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                BkAppBar("Calendario", onBack, Modifier.weight(1f))
                // The button stays disabled while refreshing is set, so taps during a refresh
                // don't stack further refreshes.
                IconButton({ scope.launch { refreshCalendar(state, refreshing) } }, enabled = !refreshing.value) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Aggiorna", tint = BkColor.muted)
                }
            }
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)
            // Null until the first month has loaded, and also after a failed first load.
            val month = state.current
            // The order of the cases matters: an error without a month gets the retry state, a
            // missing month alone gets the spinner, and once a month exists an error only shows as
            // the red line above the grid.
            when {
                month == null && state.error != null -> Column(Modifier.padding(18.dp)) {
                    BkEmptyState(Icons.Filled.CalendarMonth, "Impossibile caricare il calendario", state.error)
                    BkPrimaryButton("Riprova", { scope.launch { reloadCalendar(state) } })
                }
                month == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // "Tutte le barche" always comes first, followed by one option per boat of the
                    // month, each wrapping that single boat id in BoatSelection.Boats.
                    BkSegmentedControl(
                        listOf(BkSegmentOption<BoatSelection>(BoatSelection.All, "Tutte le barche")) +
                            month.boats.map { BkSegmentOption(BoatSelection.Boats(listOf(it.id)), it.name) },
                        state.selection,
                        { scope.launch { selectBoat(state, it) } },
                    )
                    // Keeps the loaded month visible when a later load fails.
                    state.error?.let { Text(it, style = TextStyle(color = BkColor.danger, fontSize = 13.sp)) }
                    // MonthCardContent gives back a composable that takes a modifier, and it is
                    // called at once with full width; the same holds for DayPanelContent.
                    MonthCardContent(month, state, scope)(Modifier.fillMaxWidth())
                    DayPanelContent(
                        api, month, state, onOpenOuting, onOpenHours,
                        { day -> onNewCharter(CharterPrefill(boatId = state.selectedBoatId, date = day)) },
                        scope, onMutated, busy, toast,
                    )(Modifier.fillMaxWidth())
                    // The sheet opens for state.selectedBoatId, the boat chosen in the filter.
                    BkGhostButton(ClosureTexts.ENTRY, { closureSheet = true }, Modifier.fillMaxWidth(), icon = Icons.Filled.EventBusy)
                }
            }
        }
        // Placed last in the Box so it draws above the calendar, at the bottom centre.
        BkToast(toast.value, { toast.value = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp))
    }
    if (closureSheet) {
        ClosurePeriodSheet(api, state.selectedBoatId, onDismiss = {
            closureSheet = false
            // The sheet may have closed or reopened days of this month.
            scope.launch { refreshCalendar(state, refreshing) }
        })
    }
}

/** Griglia del mese: intestazione con le frecce, i giorni con i pallini delle uscite e i giorni chiusi. */
@Composable
internal fun MonthCard(
    month: CalendarMonthResponse,
    selectedDay: String,
    loading: Boolean,
    onSelectDay: (String) -> Unit,
    onGoMonth: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The arrows only send -1 or +1 through onGoMonth and leave moving the month to the caller.
    BkCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ onGoMonth(-1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Mese precedente", tint = BkColor.ink) }
            Text(month.monthLabel, Modifier.weight(1f), style = BkType.titleStyle(18.sp).copy(color = BkColor.ink), textAlign = TextAlign.Center)
            // The small spinner sits between the label and the next arrow, so the header stays in
            // use while a month loads.
            if (loading) CircularProgressIndicator(Modifier.size(16.dp), color = BkColor.azure, strokeWidth = 2.dp)
            IconButton({ onGoMonth(1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Mese successivo", tint = BkColor.ink) }
        }
        Row(Modifier.padding(vertical = 6.dp)) {
            WEEKDAYS.forEach { BkLabel(it, Modifier.weight(1f).padding(start = 6.dp)) }
        }
        // When the grid's length isn't a multiple of seven, the last row has fewer cells, and
        // weight(1f) makes each of them wider.
        month.grid.chunked(7).forEach { week ->
            Row(Modifier.padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                week.forEach { key ->
                    val day = month.day(key)
                    val shape = RoundedCornerShape(10.dp)
                    // Closed wins over past, so a closed day that is already gone still shows the
                    // closed colour.
                    val fill = when {
                        day.closed -> CalendarPalette.closed
                        month.isPast(key) -> CalendarPalette.past
                        else -> BkColor.card
                    }
                    // The border is 2dp azure for the selected key and 1dp line for the others;
                    // padding comes after the click, so the whole cell is tappable.
                    Column(
                        Modifier.weight(1f).height(54.dp).clip(shape).background(fill)
                            .border(if (key == selectedDay) 2.dp else 1.dp, if (key == selectedDay) BkColor.azure else BkColor.line, shape)
                            .bkNoRippleClickable { onSelectDay(key) }.padding(6.dp),
                        verticalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                key.takeLast(2).trimStart('0'), Modifier.weight(1f),
                                style = BkType.numberStyle(13.sp).copy(color = if (month.inMonth(key)) BkColor.ink else BkColor.faint),
                            )
                            if (day.closed) Icon(Icons.Filled.Lock, "Chiuso", Modifier.size(11.dp), tint = BkColor.muted)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            // At most five dots show, whatever the number of entries in day.dots,
                            // each coloured by CalendarPalette.dot.
                            day.dots.take(5).forEach { Box(Modifier.size(6.dp).clip(CircleShape).background(CalendarPalette.dot(it))) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Agenda del giorno scelto: titolo, meteo, uscite, nuova uscita, orari e chiusura o riapertura
 * del giorno ([onMutate] con true chiude, con false riapre).
 */
@Composable
internal fun DayPanel(
    api: SkipperApi,
    month: CalendarMonthResponse,
    selectedDay: String,
    busy: Boolean,
    onOpenOuting: (CalendarOuting) -> Unit,
    onOpenHours: (String) -> Unit,
    onNewOuting: (String) -> Unit,
    onMutate: (Boolean, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both lookups use the selected key, so the agenda always matches the highlighted cell.
    val day = month.day(selectedDay)
    val outings = month.outingsOn(selectedDay)
    BkCard(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    BkLabel("Agenda")
                    Text(CalendarText.dayTitle(selectedDay), style = BkType.titleStyle(18.sp).copy(color = BkColor.ink))
                }
                if (day.closed) BkChip("Chiuso", tone = BkChipTone.Danger, leading = Icons.Filled.Lock)
            }
            // The weather row is left out when the day has no weather.
            day.weather?.let {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Air, null, Modifier.size(15.dp), tint = BkColor.azure)
                    Text(CalendarText.weatherLine(it), style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
                }
            }
            // The day's note, if any, shows in amber text under the weather.
            day.note?.let { Text(it, style = TextStyle(color = SkipperColor.amberText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)) }
            // With no outings a placeholder line shows, and the loop below draws nothing.
            if (outings.isEmpty()) Text("Nessuna uscita in questo giorno.", style = TextStyle(color = BkColor.faint, fontSize = 13.5.sp))
            outings.forEach { OutingRow(it, onClick = { onOpenOuting(it) }) }
            // Not being past is what allows "Nuova uscita" and closing or reopening; "Orari" shows
            // on every day.
            val open = !month.isPast(selectedDay)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (open) BkGhostButton("Nuova uscita", { onNewOuting(selectedDay) }, Modifier.weight(1f), icon = Icons.Filled.Add)
                BkGhostButton("Orari", { onOpenHours(selectedDay) }, Modifier.weight(1f), icon = Icons.Filled.Schedule)
            }
            // Days already gone can't be closed or reopened any more.
            if (open && day.closed) {
                // false reopens the day and true at 531 closes it; the message given is the toast
                // shown on success, and both buttons wait while busy is set.
                BkGhostButton("Riapri il giorno", { onMutate(false, "Giorno riaperto.") }, Modifier.fillMaxWidth(), enabled = !busy, icon = Icons.Filled.LockOpen)
            } else if (open) {
                BkGhostButton("Chiudi il giorno", { onMutate(true, "Giorno chiuso.") }, Modifier.fillMaxWidth(), enabled = !busy, icon = Icons.Filled.Lock)
            }
        }
    }
}

/** Una riga dell'agenda: ora, barra d'accento, titolo e dettagli, importo e stato. */
@Composable
private fun OutingRow(o: CalendarOuting, onClick: () -> Unit) {
    // tag gives a pair of ink and background colours for the status chip; accent colours the bar.
    val (tagInk, tagBg) = CalendarPalette.tag(o.status)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(BkColor.card2).bkNoRippleClickable(onClick).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An outing without a time shows a dash so the column keeps its width.
        Text(o.time ?: "—", style = BkType.numberStyle(13.sp).copy(color = BkColor.ink))
        Box(Modifier.width(3.dp).height(34.dp).clip(CircleShape).background(CalendarPalette.accent(o.status)))
        Column(Modifier.weight(1f)) {
            Text(o.title, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold), maxLines = 1)
            // Joins the boat and guest names and skips the null ones; when both are missing the
            // line is left out.
            val who = listOfNotNull(o.boatName, o.guest?.name).joinToString(" · ")
            if (who.isNotEmpty()) Text(who, style = TextStyle(color = BkColor.ink, fontSize = 12.5.sp), maxLines = 1)
            // meta and amount from CalendarText may be empty, and then their Text is not drawn.
            val meta = CalendarText.meta(o)
            if (meta.isNotEmpty()) Text(meta, style = TextStyle(color = BkColor.muted, fontSize = 12.sp), maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val amount = CalendarText.amount(o)
            if (amount.isNotEmpty()) Text(amount, style = BkType.numberStyle(13.sp).copy(color = BkColor.ink))
            // The status label is drawn as a chip in the colours from tag.
            Text(
                o.statusLabel, Modifier.clip(RoundedCornerShape(BkRadius.chip)).background(tagBg).padding(horizontal = 8.dp, vertical = 2.dp),
                style = TextStyle(color = tagInk, fontSize = 11.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}

/**
 * Chiude ([close] true) o riapre il giorno scelto per le barche del filtro, poi ricarica il mese.
 * Il toast dice [successMsg], o l'errore; [busyState] resta alzato finché dura.
 */
internal fun mutate(
    scope: CoroutineScope,
    api: SkipperApi,
    state: CalendarState,
    onMutated: () -> Unit,
    busyState: MutableState<Boolean>,
    toastState: MutableState<BkToastData?>,
    close: Boolean,
    successMsg: String,
) {
    // The flag is set before launch, so a second call in the same frame already sees it and
    // returns without a second request.
    if (busyState.value) return
    busyState.value = true
    scope.launch {
        try {
            // state.selectedDay is read when the coroutine runs, not when the button was tapped.
            closeOrReopenDay(close, api, state, state.selectedDay, onMutated)
            // The success toast is set before the reload; if reloadCalendar then throws, the catch
            // below replaces it with the error toast even though the day did change.
            toastState.value = BkToastData(successMsg, BkChipTone.Ok)
            reloadCalendar(state)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toastState.value = BkToastData(e.message ?: "Operazione non riuscita.", BkChipTone.Danger)
        } finally {
            // Runs on success, failure and cancellation alike, so the buttons never stay disabled.
            busyState.value = false
        }
    }
}
