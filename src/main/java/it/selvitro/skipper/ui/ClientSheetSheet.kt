/*
 * The client sheet ("Scheda cliente"), opened from a guest's name or quick actions: one client found
 * by phone or email, with the stats, the regular tag and rating, the contact buttons (each logged
 * through ClientContact.log), the next service, the history, the last contacts, the prefilled
 * WhatsApp message and the private notes. The sheet loads through the client-sheet loaders; a
 * history row opens an own service by id (its detail, through onOpenExternal) or fetches a SelviTro
 * booking and shows its booking sheet, through clientSheetContentOpenService.
 */
package it.selvitro.skipper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAvatar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkKVRow
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.BkType
import it.selvitro.skipper.data.ClientServiceItem
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.ClientUpsertBody
import it.selvitro.skipper.data.DepartureBooking
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.clients
import it.selvitro.skipper.data.updateClient
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scheda cliente: statistiche, contatti, prossima uscita, cronologia e note. Un'uscita tua toccata
 * nella cronologia si apre con [onOpenExternal], al posto della scheda.
 */
@Composable
fun ClientSheetSheet(api: SkipperApi, query: ClientSheetQuery, onDismiss: () -> Unit, onOpenExternal: ((String) -> Unit)? = null) {
    // Coroutines launched from this scope for the note save, the booking fetch and the retry are
    // tied to this composable, so they are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the editable text of the private notes; it is handed to every client-sheet loader
    // together with the other holders, and the note save sends its trimmed value.
    val notesDraft = remember { mutableStateOf("") }
    // Together with loadError and migrationPending, this picks the branch of the when below: a
    // loaded sheet wins over both flags.
    val sheet = remember { mutableStateOf<ClientSheet?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val migrationPending = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // The row being fetched while a SelviTro booking opens; every history row waits on it.
    val busyRideId = remember { mutableStateOf<String?>(null) }
    // Id of an own service to open; clientSheetContentOpenService sets it and the LaunchedEffect
    // keyed on it hands it to onOpenExternal.
    val openExtId = remember { mutableStateOf<String?>(null) }
    // A non-null booking draws BkBookingSheet over this sheet; null hides it.
    val openBooking = remember { mutableStateOf<DepartureBooking?>(null) }
    // True while a note save is running; it relabels the save button and disables it.
    val savingNotes = remember { mutableStateOf(false) }

    // Keyed on query, so the load runs on first composition and runs again, cancelling the running
    // one, whenever a different query arrives.
    LaunchedEffect(query) { clientSheetInitialLoad(api, query, notesDraft, sheet, loadError, migrationPending, toast) }

    // The toast holder is passed in, so load, save and booking errors show over the sheet's own
    // content.
    ClientModalSheet("Scheda cliente", "client-sheet", onDismiss, toast) {
        val s = sheet.value
        // Branch order matters: with sheet null, a pending migration beats an error, and with both
        // flags clear (first load, or a retry that has just cleared loadError) the spinner shows.
        when {
            // A client without a rubricaId returns from the lambda before savingNotes is set, so
            // nothing is sent; the save button is only drawn when rubricaId is present.
            s != null -> ClientSheetBody(api, s, notesDraft, savingNotes.value, onSaveNotes = {
                val id = s.client.rubricaId ?: return@ClientSheetBody
                savingNotes.value = true
                scope.launch {
                    try {
                        // An update sends the whole entry, so the rest of it comes from the rubrica.
                        val row = api.clients().clients.first { it.id == id }
                        // Only the notes come from the draft, trimmed; name, phone, email, photo,
                        // archived flag and locale are sent back as the rubrica row holds them.
                        api.updateClient(id, ClientUpsertBody(
                            row.name, row.phone, row.email, notesDraft.value.trim(), row.photoUrl, row.archived, row.locale,
                        ))
                        toast.value = BkToastData("Nota salvata")
                        // Reloads the sheet with the same holders after the save, so the shown
                        // sheet can pick up the saved notes.
                        clientSheetRefreshLoad(api, query, notesDraft, sheet, loadError, migrationPending, toast)
                    } catch (e: Exception) {
                        toast.value = toastForError(errorText(e))
                    } finally {
                        // Runs on success and on failure alike, so the button is usable again even
                        // after an error.
                        savingNotes.value = false
                    }
                }
            }) {
                // The history slot; the body only draws it when the sheet has history rows.
                clientSheetHistoryContent(s, scope, api, busyRideId, openExtId, openBooking, toast)
            }
            migrationPending.value -> BkEmptyState(Icons.Filled.Person, "Scheda cliente in arrivo", MIGRATION)
            loadError.value != null -> {
                BkEmptyState(Icons.Filled.Person, "Impossibile caricare la scheda", loadError.value)
                // Clearing loadError before the retry starts drops the when to the spinner, as
                // sheet is null and no migration is pending, until the retry writes its result.
                BkGhostButton("Riprova", {
                    loadError.value = null
                    scope.launch { clientSheetRetryLoad(api, query, notesDraft, sheet, loadError, migrationPending, toast) }
                }, Modifier.fillMaxWidth())
            }
            else -> SheetSpinner()
        }
    }
    // A non-null id starts this effect; setting the value back to null changes the key again, so
    // the restarted effect returns at once, and a later tap on the same row sets a new value and
    // opens it again.
    LaunchedEffect(openExtId.value) {
        val id = openExtId.value ?: return@LaunchedEffect
        openExtId.value = null
        // Without an onOpenExternal callback, the id is cleared and dropped, and this sheet stays
        // open.
        if (onOpenExternal != null) {
            onOpenExternal(id)
            // Dismissing after the hand-off closes the client sheet, so the opened service takes
            // its place.
            onDismiss()
        }
    }
    // A SelviTro booking opens in its sheet over this one; that sheet takes Escape first.
    openBooking.value?.let { b ->
        BkBookingSheet(api, b, b.service?.title ?: "Prenotazione", onMutated = { openBooking.value = it }, onDismiss = { openBooking.value = null })
    }
}

/**
 * The modal sheet of the client sheet, the voucher and the client form: a title with [closeLabel]
 * that dismisses, the scrolling content, and the toast over it when [toast] is given.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ClientModalSheet(
    title: String,
    tag: String,
    onDismiss: () -> Unit,
    toast: MutableState<BkToastData?>? = null,
    closeLabel: String = "Chiudi",
    content: @Composable ColumnScope.() -> Unit,
) {
    // Escape (the desktop's back) closes the sheet, not the screen under it.
    BackHandler(true, onDismiss)
    // skipPartiallyExpanded makes the sheet open fully expanded rather than stopping at half
    // height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = BkColor.screen,
        modifier = Modifier.testTag(tag),
    ) {
        // The Box lets the toast sit over the bottom of the scrolling column instead of scrolling
        // with it.
        Box {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 18.dp, end = 18.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted title takes the free width, which pushes the close label to the
                    // right edge.
                    Text(title, Modifier.weight(1f), style = BkType.titleStyle(19.sp).copy(color = BkColor.ink))
                    Text(
                        closeLabel, Modifier.bkNoRippleClickable(onDismiss),
                        style = TextStyle(color = BkColor.azure2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
                content()
            }
            // Dismissing the toast clears the shared holder, the same one the callers write errors
            // into.
            if (toast != null) BkToast(toast.value, { toast.value = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp))
        }
    }
}

/** The spinner of a sheet still loading. */
@Composable
internal fun SheetSpinner() = Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = BkColor.azure)
}

/** Il contenuto della scheda caricata; [history] disegna la cronologia. */
@Composable
private fun ClientSheetBody(
    api: SkipperApi,
    s: ClientSheet,
    notesDraft: MutableState<String>,
    savingNotes: Boolean,
    onSaveNotes: () -> Unit,
    history: @Composable () -> Unit,
) {
    val open = rememberOpenUrl()
    val c = s.client
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        BkAvatar(c.name, 48.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(c.name, style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Black))
            // listOfNotNull drops the missing parts before joining: with phone null and both email
            // and locale label present, the line reads "email · label" with no empty slot.
            Text(
                listOfNotNull(c.phone, c.email, ClientVoucherText.localeLabel(c.locale)).joinToString(" · "),
                style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The regular chip appears only when regularTag returns a text for the services
                // count.
                ClientVoucherText.regularTag(s.stats.services)?.let { BkChip(it, tone = BkChipTone.Ok) }
                if (c.inRubrica) BkChip("In rubrica", tone = BkChipTone.Azure)
            }
        }
    }
    // Every contact opens its link first and then logs it, as the guest rows do.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each contact button appears only when its link builder returns a non-null link, so a
        // client with no phone gets neither Chiama nor, unless whatsAppUrl finds a link another
        // way, WhatsApp.
        ClientContact.telUri(c.phone)?.let {
            BkGhostButton("Chiama", { open(it); ClientContact.log(api, c.phone, c.email, "call", null) }, Modifier.weight(1f), icon = Icons.Filled.Call)
        }
        // whatsAppUrl gets both the sheet's own WhatsApp link and the phone to build its link
        // from.
        ClientContact.whatsAppUrl(s.whatsappUrl, c.phone)?.let {
            BkGhostButton("WhatsApp", { open(it); ClientContact.log(api, c.phone, c.email, "whatsapp", null) }, Modifier.weight(1f), icon = Icons.AutoMirrored.Filled.Chat)
        }
        ClientContact.mailUri(c.email)?.let {
            BkGhostButton("Email", { open(it); ClientContact.log(api, c.phone, c.email, "email", null) }, Modifier.weight(1f), icon = Icons.Filled.Mail)
        }
    }
    BkCard(Modifier.fillMaxWidth()) {
        BkKVRow("Uscite con te", "${s.stats.services}")
        BkKVRow("Incasso netto", ClientVoucherText.euro(s.stats.revenueNet))
        // Cancellations are drawn in the danger color only when there is at least one; zero stays
        // in ink.
        BkKVRow("Disdette", "${s.stats.cancellations}", if (s.stats.cancellations > 0) BkColor.danger else BkColor.ink)
        // The count in parentheses is added only when a rating exists; with no rating only
        // ratingLabel's text shows.
        BkKVRow("Valutazione", ClientVoucherText.ratingLabel(s.stats.rating) + (s.stats.rating?.let { " (${it.count})" } ?: ""))
    }
    s.next?.let { next ->
        BkLabel("Prossima uscita")
        // The next service is drawn with the history row layout but not tappable, so it opens
        // nothing.
        BkCard(Modifier.fillMaxWidth()) { HistoryRow(next, tappable = false, onClick = {}) }
    }
    BkLabel("Cronologia")
    // An empty history shows a line of text instead of the card, so the history slot is never
    // composed for zero rows.
    if (s.history.isEmpty()) {
        Text("Nessuna uscita passata.", style = TextStyle(color = BkColor.faint, fontSize = 13.sp))
    } else {
        BkCard(Modifier.fillMaxWidth()) { history() }
    }
    val contacts = ClientVoucherText.contactLines(s.lastContact)
    if (contacts.isNotEmpty()) {
        BkLabel("Ultimi contatti")
        BkCard(Modifier.fillMaxWidth()) { contacts.forEach { BkKVRow(it.title, it.detail) } }
    }
    // The WhatsApp card shows only when the text has non-blank content.
    if (s.lastWhatsappText.isNotBlank()) {
        BkLabel("Messaggio WhatsApp")
        BkCard(Modifier.fillMaxWidth()) { Text(s.lastWhatsappText, style = TextStyle(color = BkColor.ink, fontSize = 13.5.sp)) }
    }
    // Notes are saved to the rubrica entry, so a client outside the rubrica shows them read-only.
    if (c.rubricaId != null) {
        BkField("Note private") { ExtTextField(notesDraft.value, { notesDraft.value = it }, "Allergie, preferenze…", singleLine = false) }
        // Both sides are trimmed before comparing: a draft of "  allergie " against saved notes
        // "allergie" counts as unchanged, which keeps the button dimmed and disabled.
        val changed = notesDraft.value.trim() != c.notes.orEmpty().trim()
        BkGhostButton(if (savingNotes) "Salvo…" else "Salva nota", onSaveNotes, Modifier.alpha(if (changed) 1f else 0.5f), enabled = changed && !savingNotes)
    } else if (!c.notes.isNullOrBlank()) {
        BkLabel("Note")
        Text(c.notes, style = TextStyle(color = BkColor.ink, fontSize = 13.5.sp))
    }
}

/** Una riga di cronologia: data, titolo, provenienza, stato, netto e stato del voucher. */
@Composable
internal fun HistoryRow(item: ClientServiceItem, tappable: Boolean, onClick: () -> Unit) {
    // historyDateParts may return null; the row then shows "—" for the month and leaves day and
    // year empty.
    val date = ClientVoucherText.historyDateParts(item.date)
    Row(
        Modifier.fillMaxWidth()
            .then(if (tappable) Modifier.bkNoRippleClickable(onClick) else Modifier)
            .padding(vertical = 8.dp)
            .testTag("client-history-${item.id}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.width(44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(date?.month ?: "—", style = BkType.labelStyle().copy(color = BkColor.azure))
            Text(date?.day ?: "", style = BkType.numberStyle(18.sp, FontWeight.Black).copy(color = BkColor.ink))
            Text(date?.year ?: "", style = TextStyle(color = BkColor.faint, fontSize = 10.5.sp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.title, style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold))
            Text(
                "${ClientVoucherText.historySubtitle(item)} · ${ClientVoucherText.historyStatus(item)}",
                style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp),
            )
            Text(ClientVoucherText.voucherLine(item), style = TextStyle(color = BkColor.faint, fontSize = 12.sp))
        }
        Text(ClientVoucherText.euro(item.netAmount), style = BkType.numberStyle(14.sp).copy(color = BkColor.ink))
    }
}

/**
 * Apre l'uscita toccata: un'uscita tua per id ([openExtId]), una prenotazione SelviTro dopo
 * averla caricata ([openBooking]), con [busyRideId] a segnare il caricamento.
 */
internal fun clientSheetContentOpenService(
    scope: CoroutineScope,
    openExtId: MutableState<String?>,
    api: SkipperApi,
    busyRideId: MutableState<String?>,
    openBooking: MutableState<DepartureBooking?>,
    toast: MutableState<BkToastData?>,
    h: ClientServiceItem,
) {
    // An own service only needs its id: nothing is fetched, and busyRideId is neither checked nor
    // set.
    if (h.isOwn) {
        openExtId.value = h.id
        return
    }
    // Only one SelviTro booking fetch runs at a time; a tap on any row while one is busy is
    // ignored.
    if (busyRideId.value != null) return
    busyRideId.value = h.id
    scope.launch {
        try {
            // The sheet opens only once the booking has arrived; until then busyRideId names the
            // row being fetched.
            openBooking.value = api.booking(h.id).booking
        } catch (e: Exception) {
            // On failure openBooking keeps its old value and the error shows as a toast.
            toast.value = toastForError(errorText(e))
        } finally {
            // Cleared on success and on failure, so the history rows accept taps again.
            busyRideId.value = null
        }
    }
}
