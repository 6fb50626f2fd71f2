/*
 * The operator's client directory (rubrica): the list loaded once on entry through
 * ClientsLoadRunner, a retry through ClientsLoadRetryRunner, and the client form sheet that adds a
 * client or edits one (ClientEditTarget), saving through createClient or updateClient and then
 * loading the list again. Archived clients come last, marked.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkAvatar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.ClientRow
import it.selvitro.skipper.data.ClientUpsertBody
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.clients
import it.selvitro.skipper.data.createClient
import it.selvitro.skipper.data.updateClient
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.launch

/**
 * Puts the operator's clients into [items]; a failure leaves the list as it was and sets
 * [loadError], or [migrationPending] with the MIGRATION toast while the feature waits on the
 * database.
 */
internal suspend fun clientsScreenLoad(
    api: SkipperApi,
    items: MutableState<List<ClientRow>>,
    loadError: MutableState<String?>,
    migrationPending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) {
    // Success clears both error flags; a failure never touches items, so an earlier list stays in
    // the holder.
    try {
        items.value = api.clients().clients
        loadError.value = null
        migrationPending.value = false
    } catch (e: Exception) {
        // A 503 "migration_pending" fault gives loadError null, migrationPending true and the
        // MIGRATION toast; any other failure gives loadError and the toast the same errorText.
        val migrating = isMigrationPending(e)
        loadError.value = if (migrating) null else errorText(e)
        migrationPending.value = migrating
        toast.value = toastForError(if (migrating) MIGRATION else errorText(e))
    }
}

/** La rubrica clienti: elenco, nuovo cliente e modifica. */
@Composable
fun ClientsScreen(api: SkipperApi, onBack: () -> Unit) {
    StatusBarIcons(false)
    val items = remember { mutableStateOf<List<ClientRow>>(emptyList()) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val migrationPending = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // Null means no form is open; a target with a null row adds a new client.
    val editing = remember { mutableStateOf<ClientEditTarget?>(null) }
    val scope = rememberCoroutineScope()
    // Remembered once, so the retry and the reload after each save share the same holders as the
    // first load.
    val retry = remember { ClientsLoadRetryRunner(api, items, loadError, migrationPending, toast) }
    // The runner is remembered, so each recomposition calls Run on the same instance with the same
    // holders.
    remember { ClientsLoadRunner(api, items, loadError, migrationPending, toast) }.Run()

    Box(Modifier.fillMaxSize().background(BkColor.screen)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BkAppBar("Clienti", onBack)
            // A target with a null row opens the form in add mode.
            BkGhostButton("Nuovo cliente", { editing.value = ClientEditTarget(null) }, Modifier.testTag("clients-new"), icon = Icons.Filled.PersonAdd)
            // Order decides the view: a pending migration or an error replaces the list even when
            // items still holds clients from an earlier load.
            when {
                migrationPending.value -> BkEmptyState(Icons.Filled.Groups, "Rubrica in arrivo", MIGRATION)
                loadError.value != null -> {
                    BkEmptyState(Icons.Filled.Groups, "Impossibile caricare i clienti", loadError.value)
                    BkGhostButton("Riprova", { scope.launch { retry() } }, Modifier.fillMaxWidth())
                }
                items.value.isEmpty() -> BkEmptyState(
                    Icons.Filled.Groups, "Nessun cliente in rubrica",
                    "Aggiungi i tuoi clienti: li ritrovi nella scheda cliente di ogni uscita.",
                )
                else -> items.value.sortedBy { it.archived }.forEach { c -> ClientCard(c) { editing.value = ClientEditTarget(c) } }
            }
        }
        // The form is composed only while editing is non-null; cancelling clears it, and a save
        // also clears it, shows the returned message and reloads the list.
        editing.value?.let { target ->
            ClientFormSheet(api, target, { editing.value = null }) { message ->
                editing.value = null
                toast.value = BkToastData(message)
                scope.launch { retry() }
            }
        }
        BkToast(toast.value, { toast.value = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp))
    }
}

/** Una riga della rubrica: nome, contatti e note; un tocco apre la modifica. */
@Composable
private fun ClientCard(c: ClientRow, onClick: () -> Unit) {
    // Archived clients stay tappable and editable, only drawn at reduced opacity.
    BkCard(Modifier.fillMaxWidth().alpha(if (c.archived) 0.6f else 1f).bkNoRippleClickable(onClick).testTag("client-${c.id}")) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            BkAvatar(c.name, 40.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(c.name, style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold))
                // Blank phone or email values are dropped as well as nulls, so no stray separator
                // appears.
                val contacts = listOfNotNull(c.phone, c.email).filter { it.isNotBlank() }
                if (contacts.isNotEmpty()) Text(contacts.joinToString(" · "), style = TextStyle(color = BkColor.muted, fontSize = 13.sp))
                // Notes are capped at two lines in the list; the full text is seen in the form.
                if (!c.notes.isNullOrBlank()) Text(c.notes, style = TextStyle(color = BkColor.faint, fontSize = 12.5.sp), maxLines = 2)
            }
            if (c.archived) BkChip("Archiviato", tone = BkChipTone.Muted)
        }
    }
}

/**
 * Il modulo cliente: nuovo se `target.row` è null, altrimenti la modifica di quel cliente. Il
 * nome è obbligatorio; [onSaved] riceve il messaggio del toast.
 */
@Composable
private fun ClientFormSheet(api: SkipperApi, target: ClientEditTarget, onDismiss: () -> Unit, onSaved: (String) -> Unit) {
    val row = target.row
    val scope = rememberCoroutineScope()
    // The fields are seeded from the row when the form enters composition; with no row they start
    // empty.
    val name = remember { mutableStateOf(row?.name.orEmpty()) }
    val phone = remember { mutableStateOf(row?.phone.orEmpty()) }
    val email = remember { mutableStateOf(row?.email.orEmpty()) }
    val notes = remember { mutableStateOf(row?.notes.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    fun save() {
        // A tap while a save is running is ignored, so one click sends one request.
        if (saving.value) return
        // A blank name is rejected here and no request is sent; phone, email and notes may be
        // empty.
        if (name.value.isBlank()) {
            error.value = "Scrivi il nome del cliente."
            return
        }
        saving.value = true
        error.value = null
        // Emptied fields go as empty text, so an edit can clear them.
        val body = ClientUpsertBody(
            name.value.trim(), phone.value.trim(), email.value.trim(), notes.value.trim(),
            row?.photoUrl, row?.archived ?: false, row?.locale,
        )
        scope.launch {
            try {
                // The row's id picks update over create; the save only reports through onSaved
                // once the call returns without throwing.
                if (row == null) api.createClient(body) else api.updateClient(row.id, body)
                // The add message uses the trimmed name from the body, so surrounding spaces typed
                // in the field do not show in the toast.
                onSaved(if (row == null) "Cliente aggiunto: ${body.name}" else "Cliente aggiornato")
            } catch (e: Exception) {
                // On failure the form stays open with the error shown under the fields, and the
                // typed values are kept.
                error.value = errorText(e)
            } finally {
                saving.value = false
            }
        }
    }

    // No toast holder is passed, so this sheet draws no toast of its own; success messages go
    // through onSaved to the screen's toast.
    ClientModalSheet(if (row == null) "Nuovo cliente" else "Modifica cliente", "client-form", onDismiss, closeLabel = "Annulla") {
        // Keyed on the state holder, so each field object is built once and reused across
        // recompositions.
        BkField("Nome") { remember(name) { ClientFormSheetNameField(name) }.Content() }
        BkField("Telefono") { remember(phone) { ClientFormSheetPhoneField(phone) }.Content() }
        BkField("Email") { remember(email) { ClientFormSheetEmailField(email) }.Content() }
        BkField("Note") { remember(notes) { ClientFormSheetNotesField(notes) }.Content() }
        CatalogError(error.value)
        // The loading flag follows saving, while the guard in save() blocks any repeat tap.
        BkPrimaryButton(
            if (row == null) "Aggiungi cliente" else "Salva", { save() }, Modifier.testTag("client-form-save"),
            loading = saving.value,
        )
    }
}
