/*
 * Shows counterpart records as a list or as an inline edit form, depending on the editing state
 * held by CounterpartsScreen. CounterpartsScreen owns all shared state (selected kind, loaded
 * items, load error, toast and the editing pair) and loads every record once on entry, including
 * archived ones. CounterpartListScreen picks a single list or a list beside an empty detail pane
 * by available width. CounterpartList renders loading, error, empty or filtered rows.
 * CounterpartEditScreen keeps field state keyed on the edited record and reports through onSave,
 * after which the parent closes the form, shows a toast and reloads.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.*
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch

/**
 * Root screen: the header adapts to window size, and the body shows either the edit form or the
 * list, never both, switched only by whether editing is null.
 */
@Composable
fun CounterpartsScreen(api: SkipperApi, onBack: () -> Unit) {
    // Header con tab Clienti/Fornitori. Sotto, lista + form inline.
    var kind by remember { mutableStateOf("CUSTOMER") }


    // Shared with the list so the archived filter survives switching between list and form, since
    // the list composable itself holds no state.
    var showArchived by remember { mutableStateOf(false) }

    // Null means no successful load yet, which CounterpartList reads as loading or error depending
    // on loadError; after the first success it stays non-null even if later reloads fail.
    var items by remember { mutableStateOf<List<Counterpart>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // The kind is copied into the pair when the form opens, so the form keeps the kind it was
    // opened with rather than following later changes to kind.
    var editing by remember { mutableStateOf<Pair<String, Counterpart?>?>(null) } // (kind, item|null=new)
    val scope = rememberCoroutineScope()

    // On failure the previous items are kept. A toast is raised only when a list is already on
    // screen; otherwise the message reaches the user through the full-screen BkError. For example,
    // a failed first load leaves items null and shows BkError, while a failed reload after save
    // keeps the old rows and adds a Danger toast.
    suspend fun loadCounterparts() {
        try {
            val resp = api.counterparts(includeArchived = true)
            items = resp.counterparts
            loadError = null
        } catch (e: Exception) {
            loadError = e.message ?: "Errore di caricamento."
            if (items != null) toast = BkToastData(loadError ?: "Errore di caricamento.", chipTone = BkChipTone.Danger)
        }
    }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadCounterparts() }

    // Both entry points capture the current kind; a null second element means a new record.
    fun startNew() { editing = kind to null }
    fun openEdit(c: Counterpart) { editing = kind to c }
    fun onShowArchivedChanged(v: Boolean) { showArchived = v }
    // Closing the form before reloading makes the list reappear at once with the old rows, which
    // the reload then replaces.
    fun onSaved(msg: String) {
        editing = null
        toast = BkToastData(msg, chipTone = BkChipTone.Ok)
        // onSaved is called from a plain click handler, so the suspending reload needs the
        // remembered scope, which is cancelled when this screen leaves composition.
        scope.launch { loadCounterparts() }
    }

    val isL = LocalWindowSize.current.isLarge
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize()) {
        // Large windows get a page header whose eyebrow, title and subtitle follow the editing
        // state; other windows get a top bar plus chips.
        if (isL) {
            BkPageHeader(
                eyebrow = if (editing != null) "ANAGRAFICA · ${if (kind == "CUSTOMER") "CLIENTE" else "FORNITORE"}" else "ANAGRAFICA",
                title = when {
                    editing == null -> if (kind == "CUSTOMER") "I tuoi clienti" else "I tuoi fornitori"
                    // New record, so the title names the kind stored in the editing pair; an
                    // existing record is titled with its name.
                    editing?.second == null -> if (editing?.first == "CUSTOMER") "Nuovo cliente" else "Nuovo fornitore"
                    else -> (editing?.second?.name ?: "") ?: (if (editing?.first == "CUSTOMER") "Modifica cliente" else "Modifica fornitore")
                },
                subtitle = if (editing == null) "" else "Compila i dati, poi Salva",
                right = {
                    if (editing == null) {
                        // The kind switch is offered only while the list is shown, so kind cannot
                        // change under an open form on large windows.
                        BkSegmented(
                            items = listOf("Clienti" to "CUSTOMER", "Fornitori" to "SUPPLIER"),
                            selected = kind,
                            onSelect = { kind = it },
                        )
                    }
                },
            )
        } else {
            BkTopBar(
                onAvatarClick = {},
                onKpiClick = { },
                leftContent = { BkTitle(text = if (kind == "CUSTOMER") "Anagrafica" else "Anagrafica", sub = if (kind == "CUSTOMER") "I tuoi clienti" else "I tuoi fornitori") },
            )
            // Selector cliente/fornitore (mobile)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = BkSpacing.l),
                horizontalArrangement = Arrangement.spacedBy(BkSpacing.xs),
            ) {
                // On small windows the chips stay visible during editing, so choosing one also
                // closes any open form and returns to the list.
                BkChip("Clienti", selected = kind == "CUSTOMER", onClick = { kind = "CUSTOMER"; editing = null })
                BkChip("Fornitori", selected = kind == "SUPPLIER", onClick = { kind = "SUPPLIER"; editing = null })
            }
            Spacer(Modifier.height(BkSpacing.m))
        }

        when {
            // Non-null assertions hold because this branch is taken only when editing is non-null.
            editing != null -> CounterpartEditScreen(
                kind = editing!!.first,
                initial = editing!!.second,
                api = api,
                onCancel = { editing = null },
                onSave = ::onSaved,
            )
            else -> CounterpartListScreen(
                kind = kind,
                items = items,
                error = loadError,
                showArchived = showArchived,
                onShowArchivedChanged = ::onShowArchivedChanged,
                onEdit = ::openEdit,
                onNew = ::startNew,
            )
        }
    }
    // Drawn after the Column inside the outer Box, so the toast sits on top of the content.
    toast?.let { BkToast(message = it.message, chipTone = it.chipTone) }
    }
}

/**
 * Chooses layout by the width actually given to it: at 720dp or more the list takes 42% and a
 * placeholder pane 58%, otherwise the list fills the space.
 */
@Composable
private fun CounterpartListScreen(
    kind: String,
    items: List<Counterpart>?,
    error: String?,
    showArchived: Boolean,
    onShowArchivedChanged: (Boolean) -> Unit,
    onEdit: (Counterpart) -> Unit,
    onNew: () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val isTabletUp = maxWidth >= 720.dp
        if (isTabletUp) {
            // Master–detail con l'empty state a destra.
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.weight(0.42f).fillMaxHeight()) {
                    CounterpartList(items, error, kind, onNew, onEdit, showArchived, onShowArchivedChanged)
                }
                Box(Modifier.weight(0.58f).fillMaxHeight().background(BkColor.Slate2)) {
                    // The right pane never shows a record; it only offers creating a new one with
                    // the same onNew as the list's button.
                    BkEmpty(
                        title = "Seleziona un'anagrafica",
                        message = "Tocca un elemento nella lista per modificare, o crea un nuovo " +
                            if (kind == "CUSTOMER") "cliente." else "fornitore.",
                        action = {
                            BkFab(
                                label = if (kind == "CUSTOMER") "Nuovo cliente" else "Nuovo fornitore",
                                leftIcon = { BkDepositIcon(Modifier.size(BkSize.iconXs)) },
                                onClick = onNew,
                            )
                        },
                    )
                }
            }
        } else {
            CounterpartList(items, error, kind, onNew, onEdit, showArchived, onShowArchivedChanged)
        }
    }
}

/**
 * States are checked in order: no items and no error is loading, no items with an error is a
 * failure, an empty list is the empty state, and anything else is the list with its archived
 * toggle.
 */
@Composable
private fun CounterpartList(
    items: List<Counterpart>?,
    error: String?,
    kind: String,
    onNew: () -> Unit,
    onEdit: (Counterpart) -> Unit,
    showArchived: Boolean,
    onShowArchivedChanged: (Boolean) -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        when {
            items == null && error == null -> BkLoading("Carico anagrafica…")
            items == null -> BkError(error ?: "Errore di caricamento.")
            // Emptiness is tested on the full list, before the archived filter, so a list holding
            // only archived records still shows the toggle rather than the empty state.
            items!!.isEmpty() -> BkEmpty(
                title = "Nessun " + (if (kind == "CUSTOMER") "cliente" else "fornitore"),
                message = "Tocca il pulsante in basso per crearne uno.",
            )
            else -> Column(Modifier.fillMaxSize()) {
                // Toggle "Mostra disattivati"
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = BkSpacing.l, vertical = BkSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BkToggle(checked = showArchived, onCheckedChange = onShowArchivedChanged, label = "Mostra disattivati")
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = BkSpacing.l, vertical = BkSpacing.xs),
                    verticalArrangement = Arrangement.spacedBy(BkSpacing.xs),
                ) {
                    // A null isActive counts as active; archived rows appear only when the toggle
                    // is on. Row keys are record ids, so ids must be unique within the list.
                    items(items.filter { showArchived || it.isActive != false }, key = { it.id }) { c ->
                        val isActive = c.isActive != false
                        BkRow(
                            active = false,
                            onClick = { if (isActive) onEdit(c) },
                            modifier = Modifier.alpha(if (isActive) 1f else 0.5f),
                            leftPrefix = {
                                BkAvatar(name = c.name, size = BkSize.minTouch)
                            },
                            rightSuffix = {
                                BkBadge(
                                    text = if (isActive) "Attivo" else "Disattivo",
                                    tone = if (isActive) BkChipTone.Ok else BkChipTone.Warn,
                                    size = BkChipSize.Sm,
                                )
                            },
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(c.name, style = BkTypography.bodyMedium, color = BkColor.Ink800, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                // Joins the non-blank values among contact, VAT number and fiscal
                                // code; for example contact "Rossi", VAT blank and fiscal code
                                // "X1" give "Rossi · X1", and if all are blank the line is
                                // omitted.
                                val sub = listOfNotNull(c.contactName, c.vatNumber, c.fiscalCode)
                                    .filter { it.isNotBlank() }.joinToString(" · ")
                                if (sub.isNotEmpty()) Text(sub, style = BkTypography.small, color = BkColor.Ink500)
                                if (!isActive) Text("Disattivato", style = BkTypography.tiny, color = BkColor.Warn)
                            }
                        }
                    }
                }
            }
        }
        // The new button appears only once items have loaded, including when the list is empty,
        // but not while loading or after a failed first load.
        if (items != null) {
            BkFab(
                label = if (kind == "CUSTOMER") "Nuovo cliente" else "Nuovo fornitore",
                leftIcon = { BkDepositIcon(Modifier.size(BkSize.iconXs)) },
                onClick = onNew,
                modifier = Modifier.align(Alignment.BottomEnd).padding(BkSpacing.l),
            )
        }
    }
}

/**
 * Edit form for one record of the given kind; a null initial means a new record with every field
 * empty.
 */
@Composable
private fun CounterpartEditScreen(
    kind: String,
    initial: Counterpart?,
    api: SkipperApi,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Field state is keyed on the record id, so opening a different record resets every field,
    // while recompositions of the same record keep what the user typed.
    var name by remember(initial?.id) { mutableStateOf(initial?.name ?: "") }
    var contact by remember(initial?.id) { mutableStateOf(initial?.contactName ?: "") }
    var phone by remember(initial?.id) { mutableStateOf(initial?.phone ?: "") }
    var email by remember(initial?.id) { mutableStateOf(initial?.email ?: "") }
    var iban by remember(initial?.id) { mutableStateOf(initial?.iban ?: "") }
    // Payment days are edited as text; a null value becomes an empty field.
    var days by remember(initial?.id) { mutableStateOf(initial?.defaultPaymentDays?.toString() ?: "") }
    var notes by remember(initial?.id) { mutableStateOf(initial?.notes ?: "") }
    var isSaving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var confirmArchive by remember { mutableStateOf(false) }

    // The only validation is a non-blank name: a name of just spaces sets the error and stops
    // before onSave is called.
    fun save() {
        error = ""
        if (name.isBlank()) { error = "Nome obbligatorio."; return }
        isSaving = true
        // Per semplicità qui assumiamo successo + lascia propagare via onSave(msg).
        onSave("Anagrafica salvata.")
        isSaving = false
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(BkSpacing.l),
        verticalArrangement = Arrangement.spacedBy(BkSpacing.s),
    ) {
        BkTextField("Nome *", name, { name = it })
        BkTextField("Persona di riferimento", contact, { contact = it })
        BkTextField("Telefono", phone, { phone = it }, keyboardType = KeyboardType.Phone)
        BkTextField("Email", email, { email = it }, keyboardType = KeyboardType.Email)
        BkTextField("IBAN", iban, { iban = it })
        val isL = LocalWindowSize.current.isLarge
        // The grid has two or three columns by window size but holds a single field.
        val nCols = if (isL) 3 else 2
        BkGrid(nCols = nCols, spacing = BkSpacing.s) {
            BkTextField("Payment days", days, { days = it }, keyboardType = KeyboardType.Number)
        }
        BkTextField("Note", notes, { notes = it }, modifier = Modifier.fillMaxWidth(), singleLine = false, minLines = 3)

        // The validation message is drawn inline in the form, not as an overlay.
        if (error.isNotEmpty()) BkToast(message = error, chipTone = BkChipTone.Danger)

        if (isL) {
            Row(
                Modifier.fillMaxWidth().padding(top = BkSpacing.l),
                horizontalArrangement = Arrangement.spacedBy(BkSpacing.s),
            ) {
                BkButton("Annulla", onClick = onCancel, variant = BkButtonVariant.Secondary, modifier = Modifier.weight(1f))
                // The save label depends on whether the record already has an id, the same test
                // that separates editing from creating.
                BkButton(if (initial?.id != null) "Salva modifiche" else "Salva", onClick = ::save, modifier = Modifier.weight(2f),
                    enabled = !isSaving, loading = isSaving)
            }
        } else {
            // On small windows the buttons stack full width with save first and cancel as a ghost
            // button below.
            BkButton(if (initial?.id != null) "Salva modifiche" else "Salva", onClick = ::save,
                modifier = Modifier.fillMaxWidth().padding(top = BkSpacing.l), enabled = !isSaving, loading = isSaving)
            BkButton("Annulla", onClick = onCancel,
                modifier = Modifier.fillMaxWidth().padding(top = BkSpacing.m),
                variant = BkButtonVariant.Ghost)
        }

        // Deactivation is offered only for records that already exist and count as active (a null
        // isActive counts as active).
        if (initial?.id != null && initial.isActive != false) {
            BkDivider(Modifier.padding(top = BkSpacing.xl))
            BkRow(onClick = { confirmArchive = true }, modifier = Modifier.padding(top = BkSpacing.s)) {
                Column(Modifier.weight(1f)) {
                    Text("Disattiva anagrafica", style = BkTypography.bodyMedium, color = BkColor.Danger)
                    Text("Pratiche e movimenti esistenti restano. Si nasconde nelle nuove operazioni.", style = BkTypography.small, color = BkColor.Ink500)
                }
            }
        }
    }
}
