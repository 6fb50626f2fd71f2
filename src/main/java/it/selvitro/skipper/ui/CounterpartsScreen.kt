/*
 * Shows one combined list of counterparts, split by a kind tab and an archive switch, and opens an
 * editor overlay for creating or changing an entry. All state lives in remembered holders: the
 * kind key, the archive switch, the loaded list, the load error, the editor target and the pending
 * toast. The list is fetched once on entry, filtered locally on every recomposition, and fetched
 * again after the editor reports a save. The Box stacks the list, then the editor, then the toast,
 * so each later child draws over the earlier ones.
 */
package it.selvitro.skipper.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkDangerButton
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The screen that lists suppliers and external operators, with the archive filter,
 * the edit screen and the toast.
 */
@Composable
fun CounterpartsScreen(api: SkipperApi, onBack: () -> Unit) {
    StatusBarIcons(false)
    // Holds the key compared against Counterpart.kind, starting at "supplier". Switching tabs only
    // changes the local filter and never triggers a new load.
    val kind = remember { mutableStateOf("supplier") }
    val showArchived = remember { mutableStateOf(false) }
    // Null means nothing has loaded yet, which is different from an empty list: null shows the
    // spinner or the error, while an empty list shows the empty state.
    val items = remember { mutableStateOf<List<Counterpart>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // When non-null, the first value is the kind key captured when the editor opened and the
    // second is the counterpart, or null for a new entry. A null pair means no editor is shown.
    val editing = remember { mutableStateOf<Pair<String, Counterpart?>?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val scope = rememberCoroutineScope()

    // The Unit key runs this once when the screen enters composition, not on tab or archive
    // changes, because both categories are filtered out of the same list.
    LaunchedEffect(Unit) { loadCounterparts(api, items, loadError, toast) }

    // The insets are applied by hand: the status bar inset pads the top of the page, and the
    // navigation bar inset pads both the scroll content and the toast.
    val statusInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().background(BkColor.screen).padding(top = statusInset),
        ) {
            BkAppBar(
                title = "Fornitori e operatori esterni", onBack = onBack,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)

            Column(
                modifier =
                    Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Category tabs
                val tabs = listOf("supplier" to "Fornitori", "operator" to "Operatori esterni")
                val current = kind.value
                ExtChoiceRow(tabs, current, onPick = { kind.value = it })
            }

            val list = items.value
            // The error is consulted only while the list is null. Once a list exists, any error
            // value is ignored and the list is drawn.
            if (list == null && loadError.value == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
            } else if (list == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(Icons.Filled.Business, "Impossibile caricare", message = loadError.value)
                }
            } else {
                // With kind "operator" and the switch off, every supplier and every archived
                // operator is dropped. Turning the switch on brings the archived operators back,
                // but never suppliers.
                val visible = list.filter { it.kind == kind.value && (showArchived.value || !it.archived) }
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 18.dp)
                        .padding(bottom = 24.dp + navInset),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The tap pairs the current tab with null, so the editor opens to create an
                    // entry of that kind.
                    BkGhostButton(
                        if (kind.value == "supplier") "Nuovo fornitore" else "Nuovo operatore esterno",
                        { editing.value = kind.value to null },
                    )
                    // The new-entry button stays above this empty state. The empty state also
                    // appears when the only entries of this kind are archived and the switch is
                    // off.
                    if (visible.isEmpty()) {
                        BkEmptyState(
                            if (kind.value == "supplier") Icons.Filled.Business else Icons.Filled.Groups,
                            if (kind.value == "supplier") "Nessun fornitore" else "Nessun operatore esterno",
                            message = if (kind.value == "supplier") {
                                "Hotel, agenzie e concierge che ti mandano clienti."
                            } else {
                                "Gli armatori a cui affidi un'uscita quando sei pieno."
                            },
                        )
                    }
                    // Each card opens the editor with its own counterpart, paired with the kind of
                    // the tab currently shown.
                    visible.forEach { c ->
                        CounterpartCard(c) { editing.value = kind.value to c }
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Mostra archiviati",
                            Modifier.weight(1f),
                            style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                        )
                        Switch(checked = showArchived.value, onCheckedChange = { showArchived.value = it })
                    }
                    Text(
                        "Una ditta che fa entrambe le cose ha due schede.",
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }

        // While the editor is open, the BackHandler takes the system back gesture and closes the
        // editor instead of leaving the screen through onBack.
        editing.value?.let { (k, cp) ->
            BackHandler(true) { editing.value = null }
            // The first callback just closes the editor without reloading. The second takes the
            // result message, closes the editor, queues the toast and then reloads.
            CounterpartEditScreen(api, k, cp, { editing.value = null }) { message ->
                editing.value = null
                toast.value = BkToastData(message)
                // This call runs on the remembered scope because it starts from a callback, not
                // from composition. It does not set items back to null first, so the spinner
                // branch is not forced during the reload.
                scope.launch { loadCounterparts(api, items, loadError, toast) }
            }
        }

        // The toast is the last child, so it draws above the editor. Its dismiss callback clears
        // the held data, and it sits 18dp above the navigation bar.
        BkToast(
            toast.value,
            { toast.value = null },
            Modifier.align(Alignment.BottomCenter).padding(bottom = navInset + 18.dp),
        )
    }
}

/*
 * Builds the edit form for a Counterpart. Each field is held as remembered string state, seeded
 * from the existing record, or left empty when counterpart is null and a new one is being created.
 * Save and archive/restore clicks go to counterpartEditSave and
 * counterpartEditArchive, which receive the state holders, the api, the coroutine scope and
 * onSaved. The form itself only renders that state and routes clicks. Archiving an active
 * counterpart passes through a confirmation-dialog flag first.
 */
// Edit form for a supplier or an external operator: fields, save, archive/restore and the
// archive confirmation dialog.
@Composable
private fun CounterpartEditScreen(
    api: SkipperApi,
    kind: String,
    counterpart: Counterpart?,
    onBack: () -> Unit,
    onSaved: (String) -> Unit,
) {
    // Only the exact literal "supplier" selects the supplier variant. Any other kind value gets
    // the external-operator placeholder and new-record title.
    val isSupplier = kind == "supplier"
    // remember has no keys, so these initial values are read from counterpart only on first
    // composition. A different counterpart passed later does not reset the fields.
    val name = remember { mutableStateOf(counterpart?.name ?: "") }
    val contact = remember { mutableStateOf(counterpart?.contact ?: "") }
    val phone = remember { mutableStateOf(counterpart?.phone ?: "") }
    val email = remember { mutableStateOf(counterpart?.email ?: "") }
    val iban = remember { mutableStateOf(counterpart?.iban ?: "") }
    // Payment terms are edited as text. For example, 30 becomes "30" and null becomes an empty
    // field, and this form never parses the value back to a number.
    val days = remember { mutableStateOf(counterpart?.paymentTermsDays?.toString() ?: "") }
    val notes = remember { mutableStateOf(counterpart?.notes ?: "") }
    // isSaving blocks Save, error holds the message shown under the fields, and confirmArchive
    // controls whether the archive dialog is visible.
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmArchive = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The insets are applied by hand. The status-bar height pads the outer column, and the
    // navigation-bar height is added to the bottom padding of the scroll content.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The title uses the stored name, not name.value, so it does not change while the user types.
    val title = counterpart?.name ?: if (isSupplier) "Nuovo fornitore" else "Nuovo operatore esterno"
    Column(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .padding(top = topInset)
    ) {
        BkAppBar(title, onBack, Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)
        // imePadding sits inside the scrolling column so the open keyboard shrinks the scrollable
        // area instead of covering the lower fields.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 18.dp)
                .padding(top = 14.dp, bottom = 24.dp + bottomInset),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BkField("Nome") {
                ExtTextField(
                    name.value,
                    { name.value = it },
                    if (isSupplier) "Es. Hotel Sole, Agenzia Capri Tour" else "Es. Mare Blu Charter",
                )
            }
            BkField("Referente") {
                ExtTextField(contact.value, { contact.value = it }, "Nome del referente")
            }
            BkField("Telefono") {
                ExtTextField(phone.value, { phone.value = it }, "+39 \u2026", KeyboardType.Phone)
            }
            BkField("Email") {
                ExtTextField(email.value, { email.value = it }, "facoltativa", KeyboardType.Email)
            }
            BkField("IBAN") {
                ExtTextField(iban.value, { iban.value = it }, "facoltativo")
            }
            BkField("Giorni di pagamento") {
                // KeyboardType.Number only picks the keyboard; pasted or typed non-digit text is
                // still accepted into days.
                ExtTextField(days.value, { days.value = it }, "Es. 30", KeyboardType.Number)
            }
            BkField("Note") {
                ExtTextField(notes.value, { notes.value = it }, "Note interne", singleLine = false)
            }
            error.value?.let {
                Text(
                    it,
                    style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            // Save is enabled only when the name is non-blank and no save is running. The 0.6
            // alpha depends only on a blank name, so a running save does not dim the button.
            BkPrimaryButton(
                "Salva",
                {
                    counterpartEditSave(
                        scope, days, error, isSaving, counterpart, api, onSaved, isSupplier, kind,
                        name, contact, phone, email, iban, notes,
                    )
                },
                Modifier.alpha(if (name.value.isNotBlank()) 1f else 0.6f),
                isSaving.value,
                name.value.isNotBlank() && !isSaving.value,
            )
            // Archive and restore exist only for a stored counterpart, so a new record shows just
            // Save.
            if (counterpart != null) {
                if (counterpart.archived) {
                    // An archived counterpart can be restored directly, without confirmation.
                    BkGhostButton("Ripristina", {
                        counterpartEditArchive(counterpart, scope, isSaving, api, onSaved, error, true)
                    })
                } else {
                    BkDangerButton("Archivia", { confirmArchive.value = true })
                }
            }
            // Under spacedBy(12.dp), this zero-width spacer adds one more 12dp gap after the last
            // button.
            Spacer(Modifier.width(0.dp))
        }
    }
    // The dialog is declared outside the columns and appears whenever the flag is true. Confirming
    // clears the flag before archiving with false; cancelling or dismissing only clears it.
    if (confirmArchive.value) {
        AlertDialog(
            onDismissRequest = { confirmArchive.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmArchive.value = false
                    counterpartEditArchive(counterpart, scope, isSaving, api, onSaved, error, false)
                }) { Text("Archivia") }
            },
            dismissButton = {
                TextButton(onClick = { confirmArchive.value = false }) { Text("Annulla") }
            },
            title = { Text("Archiviare la controparte?") },
            text = { Text("La controparte verrà archiviata.") },
        )
    }
}

/*
 * Helpers behind a counterpart edit form that read Compose text states and call SkipperApi on a
 * coroutine scope to create, update, archive or restore a counterpart. Save validates the input,
 * builds its request body with counterpartEditFields, then launches the call. Both save and
 * archive raise isSavingState before launching, lower it in finally, and report the outcome
 * through onSaved or errorState.
 */
private fun writeConfirmArchive(confirmArchiveState: MutableState<Boolean>, value: Boolean) {
    confirmArchiveState.value = value
}

/**
 * Builds the request body from trimmed field values; kind is added only when withKind is true,
 * which the save path uses for creation.
 */
private fun counterpartEditFields(
    kind: String,
    nameState: MutableState<String>,
    contactState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    ibanState: MutableState<String>,
    daysState: MutableState<String>,
    notesState: MutableState<String>,
    withKind: Boolean,
): Map<String, Any?> = buildMap {
    if (withKind) put("kind", kind)
    put("name", nameState.value.trim())
    put("contact", contactState.value.trim())
    put("phone", phoneState.value.trim())
    put("email", emailState.value.trim())
    put("iban", ibanState.value.trim())
    // Unparseable or blank days become null, so " 30 " gives 30 and "" gives null.
    put("paymentTermsDays", daysState.value.trim().toIntOrNull())
    put("notes", notesState.value.trim())
}

private fun counterpartEditSave(
    scope: CoroutineScope,
    daysState: MutableState<String>,
    errorState: MutableState<String?>,
    isSavingState: MutableState<Boolean>,
    counterpart: Counterpart?,
    api: SkipperApi,
    onSaved: (String) -> Unit,
    isSupplier: Boolean,
    kind: String,
    nameState: MutableState<String>,
    contactState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    ibanState: MutableState<String>,
    notesState: MutableState<String>,
) {
    // Blank payment terms are allowed; anything else must be a whole number of days.
    if (daysState.value.isNotBlank() && daysState.value.trim().toIntOrNull() == null) {
        errorState.value = "Giorni di pagamento non validi."
        return
    }
    // Set synchronously before launch so the UI shows the pending request at once; the finally
    // block resets it on success or failure.
    isSavingState.value = true
    errorState.value = null
    scope.launch {
        try {
            // An existing counterpart is updated by id without kind; null means a new one is
            // created with kind.
            val current = counterpart
            if (current != null) {
                api.updateCounterpart(
                    current.id,
                    counterpartEditFields(kind, nameState, contactState, phoneState, emailState, ibanState, daysState, notesState, withKind = false),
                )
                onSaved("Scheda aggiornata.")
            } else {
                api.createCounterpart(
                    counterpartEditFields(kind, nameState, contactState, phoneState, emailState, ibanState, daysState, notesState, withKind = true),
                )
                onSaved(if (isSupplier) "Fornitore aggiunto." else "Operatore esterno aggiunto.")
            }
        } catch (error: Exception) {
            // Falls back to a fixed message when the exception carries none.
            errorState.value = error.message ?: "Salvataggio non riuscito."
        } finally {
            isSavingState.value = false
        }
    }
}

private fun counterpartEditArchive(
    counterpart: Counterpart?,
    scope: CoroutineScope,
    isSavingState: MutableState<Boolean>,
    api: SkipperApi,
    onSaved: (String) -> Unit,
    errorState: MutableState<String?>,
    restore: Boolean,
) {
    // Does nothing without an existing counterpart or while isSavingState is already true; restore
    // selects restoring versus archiving.
    val current = counterpart ?: return
    if (isSavingState.value) return
    isSavingState.value = true
    scope.launch {
        try {
            api.archiveCounterpart(current.id, restore)
            onSaved(if (restore) "Scheda ripristinata." else "Scheda archiviata.")
        } catch (error: Exception) {
            errorState.value = error.message ?: "Operazione non riuscita."
        } finally {
            isSavingState.value = false
        }
    }
}

/*
 * Renders one counterpart as a full-width card row: a circular icon chosen by supplier status, the
 * name with an optional archived chip, a line of optional details and a trailing chevron. The
 * whole card passes taps to the caller's callback.
 */
// Draws a single counterpart as a tappable card:
// the avatar, name, details and a trailing chevron.
@Composable
private fun CounterpartCard(c: Counterpart, onOpen: () -> Unit) {
    // Archived counterparts stay tappable but are drawn at 60% opacity. The click modifier sits on
    // the full-width card, so a tap anywhere opens the counterpart, with no ripple.
    BkCard(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (c.archived) 0.6f else 1f)
            .bkNoRippleClickable(onOpen),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar: azzurro per i fornitori, verde acqua per gli altri
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(if (c.isSupplier) BkColor.azure.copy(alpha = 0.1f) else BkColor.tealBg),
                contentAlignment = Alignment.Center,
            ) {
                // The null content description marks the icon as decorative, because the name text
                // already identifies the counterpart.
                Icon(
                    if (c.isSupplier) Icons.Filled.Business else Icons.Filled.Groups,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (c.isSupplier) BkColor.azure2 else BkColor.teal,
                )
            }

            // The weight of 1 makes this column fill the space between the fixed 38dp avatar and
            // the chevron. Long text is then cut with an ellipsis instead of pushing the chevron
            // off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name is kept to one line and ends with an ellipsis when it is too long.
                    Text(
                        c.name,
                        style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (c.archived) {
                        BkChip("Archiviato", tone = BkChipTone.Neutral)
                    }
                }
                // Builds the detail line from the contact, phone and payment terms, dropping nulls
                // and empty strings. For example, contact "", phone "0123" and terms 30 give "0123
                // · 30 gg". Terms of 0 still show "0 gg", because only null terms are dropped.
                val meta = listOf(c.contact, c.phone, c.paymentTermsDays?.let { "$it gg" })
                    .filterNotNull()
                    .filter { it.isNotEmpty() }
                // When all three details are missing or empty, the second line is left out and the
                // card shrinks to the name row.
                if (meta.isNotEmpty()) {
                    Text(
                        meta.joinToString(" · "),
                        style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // The chevron has no content description and only hints that the card opens a detail
            // view.
            Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(14.dp), tint = BkColor.faint)
        }
    }
}
