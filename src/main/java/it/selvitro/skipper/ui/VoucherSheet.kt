/*
 * The voucher of one service for its client: the fields with their changed marks (only the
 * editable keys take input, the others show why they are locked), the amounts, the channels with
 * their last status, one send button that saves the edits first, a separate save and the PDF
 * preview, then the send and version history. One action runs at a time through VoucherActionGate.
 * A save refused with versione_superata reloads the voucher; the PDF is downloaded into the
 * voucher folder and opened, or shared when nothing opens it.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkDateField
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkKVRow
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.OperatorApiFault
import it.selvitro.skipper.data.OperatorVoucherFields
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.VoucherState
import it.selvitro.skipper.data.saveVoucher
import it.selvitro.skipper.data.sendVoucher
import it.selvitro.skipper.data.voucher
import it.selvitro.skipper.ui.VoucherActionGate.Action
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.launch

/** Voucher al cliente di un servizio: modifica, salvataggio, invio, PDF e cronologia. */
@Composable
fun VoucherSheet(api: SkipperApi, serviceId: String, guestName: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val open = rememberOpenUrl()
    val openFile = rememberOpenFile()
    val shareFile = rememberShareFile()
    val dir = rememberVoucherDir()
    // The gate is remembered, so it survives recomposition. Its begin/end pair decides which
    // single action may run, and its running value drives the button labels.
    val gate = remember { VoucherActionGate() }
    // Last voucher state returned by the server. form is the editable copy built from it. Both
    // stay null until the first successful load.
    var state by remember { mutableStateOf<VoucherState?>(null) }
    var form by remember { mutableStateOf<VoucherFormState?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Errors from actions show inline through CatalogError. loadError only matters while nothing
    // is loaded, when it replaces the whole sheet.
    var error by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState, not a delegate, because the object itself is handed to
    // ClientModalSheet, which shows the toast.
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // Channel switches and the target email are local choices. load() fills them only the first
    // time.
    var byEmail by remember { mutableStateOf(false) }
    var byWhatsApp by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }

    // A reload drops local edits: the form starts again from the server's voucher. The channels
    // and the email are taken from the client only at the first load.
    suspend fun load() {
        try {
            val s = api.voucher(serviceId)
            // state is still null only before the first successful load, so later reloads keep the
            // operator's channel choices. For example, a client with an email but no phone starts
            // with email on and WhatsApp off.
            if (state == null) {
                email = s.voucher.client.email.orEmpty()
                byEmail = email.isNotEmpty()
                byWhatsApp = !s.voucher.client.phone.isNullOrEmpty()
            }
            state = s
            // The form is rebuilt from the fresh state, so any unsaved edits are replaced.
            form = VoucherFormState.from(s)
            loadError = null
        } catch (e: Exception) {
            // On a failed reload the current state and form stay in place. loadError only shows
            // while nothing has loaded.
            loadError = errorText(e)
        }
    }
    // Keyed on serviceId, so a different service triggers a new load.
    LaunchedEffect(serviceId) { load() }

    // Saves the edits against the loaded version; false when refused. A newer version on the
    // server (versione_superata) reloads it, so the next try starts from there.
    suspend fun save(): Boolean {
        // Without a loaded voucher there is nothing to save against, so no call is made.
        val s = state ?: return false
        val f = form ?: return false
        return try {
            // The loaded version goes with the edits, so the server can refuse them when its
            // voucher has moved on.
            val saved = api.saveVoucher(serviceId, f, s.voucher.version)
            state = saved
            form = VoucherFormState.from(saved)
            true
        } catch (e: Exception) {
            error = errorText(e)
            // Only a 409 with that exact code reloads. The reload rebuilds the form, so the edits
            // are gone, while the error text set above stays visible.
            if (e is OperatorApiFault && e.status == 409 && e.code == "versione_superata") load()
            false
        }
    }

    // Runs block as the single current action. gate.begin returns false while another action holds
    // the gate, and the call is then ignored.
    fun runAction(action: Action, block: suspend () -> Unit) {
        // The gate is claimed before launching, so a quick second tap cannot start a second
        // coroutine.
        if (!gate.begin(action)) return
        error = null
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                error = errorText(e)
            } finally {
                // Released in finally, so a failed or cancelled action still frees the buttons.
                gate.end()
            }
        }
    }

    // The toast shows only when save() returns true. On refusal, save has already set the error.
    val onSave = { runAction(Action.Save) { if (save()) toast.value = BkToastData("Modifiche salvate") } }
    val onSend = {
        runAction(Action.Send) {
            // Edits are saved before sending so the voucher goes out with them. A failed save
            // stops the send, and its error is already shown.
            if (form?.hasEdits == true && !save()) return@runAction
            // For example, both switches on gives ["email", "whatsapp"], and WhatsApp alone gives
            // ["whatsapp"].
            val channels = listOfNotNull("email".takeIf { byEmail }, "whatsapp".takeIf { byWhatsApp })
            // The email is passed only when that channel is on and the trimmed text is not empty;
            // otherwise null.
            val r = api.sendVoucher(serviceId, channels, email.trim().takeIf { byEmail && it.isNotEmpty() })
            // WhatsApp is sent from the operator's own phone: the sheet opens the prepared link.
            r.whatsapp?.let { w -> (w.waUrl ?: ClientContact.whatsAppUrl(null, state?.voucher?.client?.phone))?.let(open) }
            val mail = r.email
            // An email result that was not sent gives an error toast, for example "Email a x non
            // partita (reason)". A send without email, or with email delivered, shows the new
            // version.
            toast.value = if (mail != null && !mail.sent) toastForError("Email a ${mail.to} non partita${mail.error?.let { " ($it)" } ?: ""}")
            else BkToastData("Voucher inviato · versione ${r.version}")
            // A reload after a send picks up the new version and send history. It also rebuilds
            // the form from the server.
            load()
        }
    }
    // A missing state or pdfUrl is reported right away, without claiming the gate.
    val onPdf = {
        val s = state
        val url = s?.pdfUrl
        if (s == null || url == null) error = "Il PDF non è ancora pronto: salva o invia il voucher."
        else runAction(Action.Preview) {
            // The file name comes from the ref code, service id and version.
            val file = api.downloadPdf(url, dir, VoucherFiles.pdfName(s.voucher.refCode, serviceId, s.voucher.version))
            // Without an app for PDFs the file is shared instead: copied to Download and opened there.
            toast.value = if (openFile(file, "application/pdf")) BkToastData("PDF aperto: ${file.name}")
            else { shareFile(file, "application/pdf", s.voucher.title); BkToastData("PDF salvato in Download: ${file.name}") }
        }
    }

    // The sheet content lambda is recomposed from state and form. The toast state is shared with
    // the sheet.
    ClientModalSheet("Voucher per $guestName", "voucher-sheet", onDismiss, toast) {
        val s = state
        val f = form
        // Before the first successful load, the sheet shows either the load error or a spinner,
        // and nothing else.
        if (s == null || f == null) {
            if (loadError != null) {
                BkEmptyState(Icons.Filled.Description, "Impossibile caricare il voucher", loadError)
                // loadError is cleared before retrying, so the spinner shows while load() runs.
                BkGhostButton("Riprova", { loadError = null; scope.launch { load() } }, Modifier.fillMaxWidth())
            } else {
                SheetSpinner()
            }
            return@ClientModalSheet
        }
        // An empty title is turned into null and dropped, for example "REF · versione 3" when
        // there is no title.
        Text(
            listOfNotNull(s.voucher.title.ifEmpty { null }, s.voucher.refCode, "versione ${s.voucher.version}").joinToString(" · "),
            style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
        )
        // A locked field shows only when it holds something (an unset seat flag is left out).
        OperatorVoucherFields.KEYS.filter { f.canEdit(it) || f.fields.jsonValue(it).let { v -> v != null && v != false } }.forEach { key ->
            VoucherFieldRow(s, f, key) { form = f.copy(fields = f.fields.with(key, it)) }
        }
        // The undo link appears only when the form differs from the loaded values; reset goes back
        // to them.
        if (f.hasEdits) {
            Text(
                "Annulla le modifiche", Modifier.bkNoRippleClickable { form = f.reset() },
                style = TextStyle(color = BkColor.azure2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        // The amounts card shows only when the server's amounts say show.
        if (s.voucher.amounts.show) {
            BkCard(Modifier.fillMaxWidth()) {
                BkKVRow("Totale", ClientVoucherText.euro(s.voucher.amounts.total))
                BkKVRow("Pagato", ClientVoucherText.euro(s.voucher.amounts.paid))
                BkKVRow("Da pagare a bordo", ClientVoucherText.euro(s.voucher.amounts.dueOnBoard))
            }
        }
        BkLabel("Invia")
        // Each channel row carries its last status, taken from the send history.
        CatalogToggleRow("Email", byEmail, { byEmail = it }, ClientVoucherText.channelStatus(s.sends, "email"))
        // The email field appears only while the email channel is on.
        if (byEmail) BkField("Email del cliente") { ExtTextField(email, { email = it }, "nome@esempio.it", KeyboardType.Email) }
        CatalogToggleRow("WhatsApp", byWhatsApp, { byWhatsApp = it }, ClientVoucherText.channelStatus(s.sends, "whatsapp"))
        CatalogError(error)
        // The label follows the pending edits and chosen channels. The button needs at least one
        // channel and an idle gate, and it shows loading only for a running send.
        BkPrimaryButton(
            ClientVoucherText.primaryLabel(f.hasEdits, byEmail, byWhatsApp), onSend,
            Modifier.testTag("voucher-send"),
            loading = gate.running == Action.Send, enabled = (byEmail || byWhatsApp) && !gate.isBusy,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Saving is offered only when there are edits and no action is running.
            BkGhostButton(if (gate.running == Action.Save) "Salvo…" else "Salva le modifiche", onSave, Modifier.weight(1f), enabled = f.hasEdits && !gate.isBusy)
            // The preview stays enabled without a pdfUrl; onPdf then explains that the PDF is not
            // ready yet.
            BkGhostButton(if (gate.running == Action.Preview) "Scarico…" else "Anteprima PDF", onPdf, Modifier.weight(1f), enabled = !gate.isBusy)
        }
        // The history sections appear only when they have entries.
        if (s.sends.isNotEmpty()) {
            BkLabel("Invii")
            BkCard(Modifier.fillMaxWidth()) { s.sends.forEach { HistoryLine(ClientVoucherText.sendLine(it), ClientVoucherText.dateTime(it.sentAt)) } }
        }
        if (s.versions.isNotEmpty()) {
            BkLabel("Versioni")
            BkCard(Modifier.fillMaxWidth()) { s.versions.forEach { HistoryLine(ClientVoucherText.versionLine(it), ClientVoucherText.dateTime(it.createdAt)) } }
        }
    }
}

/** Un campo del voucher: modificabile se il server lo consente, altrimenti il valore e il motivo. */
@Composable
private fun VoucherFieldRow(s: VoucherState, f: VoucherFormState, key: String, onChange: (Any?) -> Unit) {
    // The changed mark rides on the label, so marking a field moves nothing under the cursor.
    val name = ClientVoucherText.fieldName(key).replaceFirstChar { it.uppercase() }
    // For example, a changed "pickup" gets a label like "Pickup · modificato".
    val label = name + if (f.isChanged(key)) " · modificato" else ""
    val v = f.fields
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A locked field shows a readable value instead of an input. Driver and vehicle prefer the
        // server's labels and fall back to the raw id.
        if (!f.canEdit(key)) {
            val shown = when (key) {
                "date" -> ClientVoucherText.dayTime(v.date, null)
                "driverId" -> s.voucher.labels.driverName ?: v.driverId
                "vehicleId" -> s.voucher.labels.vehicleLabel ?: v.vehicleId
                "locale" -> ClientVoucherText.localeLabel(v.locale)
                "childSeat" -> if (v.childSeat) "Sì" else "No"
                else -> v.jsonValue(key)?.toString()
            }
            // A null value shows as a dash.
            BkField(label) { Text(shown ?: "—", style = TextStyle(color = BkColor.muted, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)) }
            // The server's reason for the lock, when it gives one, appears under the value.
            s.voucher.readonlyReason[key]?.let { Text(it, style = TextStyle(color = BkColor.faint, fontSize = 12.sp)) }
            return@Column
        }
        when (key) {
            "date" -> BkDateField(label, v.date) { onChange(it) }
            "pax" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
                // The passenger count is held between 1 and 99 by the stepper's disabled ends.
                SkStepper(v.pax, 1, 99) { onChange(it) }
            }
            "childSeat" -> CatalogToggleRow(label, v.childSeat, { onChange(it) })
            "locale" -> BkPickerField(label, ClientVoucherText.localeLabel(v.locale), ClientVoucherText.locales.map { code ->
                BkPickerOption(ClientVoucherText.localeLabel(code), code == v.locale) { onChange(code) }
            })
            "driverId", "vehicleId" -> {
                // Options become (id, display name) pairs, so one picker serves both keys.
                val options = if (key == "driverId") s.voucher.options.drivers.map { it.id to it.name }
                else s.voucher.options.vehicles.map { it.id to it.label }
                val current = if (key == "driverId") v.driverId else v.vehicleId
                // An id that matches no option, or a null id, shows "Nessuno".
                BkPickerField(label, options.firstOrNull { it.first == current }?.second ?: "Nessuno",
                    options.map { (id, name) -> BkPickerOption(name, id == current) { onChange(id) } })
            }
            else -> BkField(label) {
                // Only itinerary and noteToClient take several lines. The field's name doubles as
                // its placeholder.
                ExtTextField(v.jsonValue(key)?.toString().orEmpty(), { onChange(it) }, name, singleLine = key != "itinerary" && key != "noteToClient")
            }
        }
    }
}

/** I campi con [key] cambiato in [value]; un testo facoltativo vuoto torna null. */
private fun OperatorVoucherFields.with(key: String, value: Any?): OperatorVoucherFields {
    // Null when the value is not a String or is empty. So clearing a text field stores null:
    // pickup "" becomes null.
    val text = (value as? String)?.ifEmpty { null }
    // Date and locale take the value as it is, without the empty-to-null step, and non-text keys
    // are cast to their types. An unknown key returns the fields unchanged.
    return when (key) {
        "date" -> copy(date = value as String)
        "time" -> copy(time = text)
        "pickup" -> copy(pickup = text)
        "dropoff" -> copy(dropoff = text)
        "itinerary" -> copy(itinerary = text)
        "pax" -> copy(pax = value as Int)
        "childSeat" -> copy(childSeat = value as Boolean)
        "driverId" -> copy(driverId = text)
        "vehicleId" -> copy(vehicleId = text)
        "crewName" -> copy(crewName = text)
        "noteToClient" -> copy(noteToClient = text)
        "locale" -> copy(locale = value as String)
        else -> this
    }
}

/** Una riga di cronologia del voucher con la sua data. */
@Composable
private fun HistoryLine(text: String, time: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(text, Modifier.weight(1f), style = TextStyle(color = BkColor.ink, fontSize = 13.5.sp))
        // A null time shows as empty text.
        Text(time.orEmpty(), style = TextStyle(color = BkColor.faint, fontSize = 12.sp))
    }
}
