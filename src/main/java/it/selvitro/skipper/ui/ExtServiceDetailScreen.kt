/*
 * Shows one external service looked up by id and lets the user collect payment, settle the
 * supplier, mark the external operator paid, edit it or delete it. load fills service or loadError
 * from the service's own endpoint. A LaunchedEffect keyed on reloadToken runs load on entry and again
 * each time the caller changes the token. Mutations go through the local runMutation, which toggles
 * isBusy, reloads and then calls onMutated, while failures land in a toast drawn over the content.
 * Two dialogs sit outside the layout: one driven by showCollect for the collected amount, and one
 * driven by the confirm string for the three confirmable actions.
 */
package it.selvitro.skipper.ui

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
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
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
import it.selvitro.core.design.BkKVRow
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Main screen for a single external service; wires the ledger summary,
 * note block, collect / settle dispatches, and edit / delete flows.
 */
@Composable
fun ExtServiceDetailScreen(
    api: SkipperApi,
    serviceId: String,
    reloadToken: Int,
    onBack: () -> Unit,
    onEdit: (ExtService) -> Unit,
    onMutated: () -> Unit,
    onOpenExternal: ((String) -> Unit)? = null,
) {
    StatusBarIcons(dark = false)

    // Null until the first successful load. A later failed load does not clear it, so once a
    // service is loaded its detail stays on screen.
    var service by remember { mutableStateOf<ExtService?>(null) }
    // Set after a failed fetch or an empty lookup. The body shows it only while service is still
    // null.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Opens the collect dialog. collectText holds the raw field text, which is handed to
    // collectAction without any parsing here.
    var showCollect by remember { mutableStateOf(false) }
    var collectText by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf<String?>(null) } // "delete" | "supplier" | "operator"
    // True while a run mutation is in flight. It disables the action buttons and puts the collect
    // button into its loading state; the delete path never sets it.
    var isBusy by remember { mutableStateOf(false) }
    // Current toast. Failed mutations set it, deleteService can set it through setToast, and
    // BkToast's onDismiss clears it.
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // Bound to this composition, so mutations launched here are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Fetches the service by id; an unknown id comes back as the server's not-found error.
    // Cancellation is rethrown; any other exception shows its message, or a generic text.
    suspend fun load() {
        try {
            service = api.extService(serviceId).service
            // Read right after the assignment: a successful fetch with no match leaves service
            // null and sets the not-found text, which selects the error branch below.
            loadError = if (service == null) "Servizio non trovato." else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError = e.message ?: "Errore nel caricamento."
        }
    }

    // Keyed on reloadToken. The first composition loads once, and each new token value cancels any
    // running load and starts another, while the old service stays visible meanwhile.
    LaunchedEffect(reloadToken) {
        load()
    }

    // Runs a mutation while busy, then reloads and notifies the caller.
    fun runMutation(block: suspend () -> Unit) {
        // Launched in scope rather than suspended inline because runMutation is called from click
        // handlers, which cannot suspend.
        scope.launch {
            isBusy = true
            try {
                block()
                // The reload comes first so the screen shows the server's state before the caller
                // is told. load swallows its own errors, so onMutated still runs when the reload
                // fails; only an exception from block skips both steps.
                load()
                onMutated()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen stops the coroutine instead
                // of showing a failure toast.
                throw e
            } catch (e: Exception) {
                toast = BkToastData(e.message ?: "Operazione non riuscita.", BkChipTone.Danger)
            } finally {
                // Cleared on every exit path, cancellation included, so the buttons never stay
                // disabled.
                isBusy = false
            }
        }
    }

    // Insets are applied by hand. The top inset pads the whole column below the status bar; the
    // bottom inset extends the scroll padding and lifts the toast above the navigation bar.
    val topPad = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomPad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // The Box lets the toast overlay the column, aligned at the bottom centre.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BkColor.screen)
                .padding(top = topPad),
            verticalArrangement = Arrangement.Top,
        ) {
            BkAppBar(
                title = "Servizio esterno",
                onBack = onBack,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            HorizontalDivider(thickness = 1.dp, color = BkColor.line)

            // Copied to a local so the branches can smart-cast it; a delegated state property
            // cannot be smart-cast.
            val s = service
            // Three states: a spinner while neither a service nor an error exists, the error panel
            // when only the error exists, and the detail whenever a service exists, even if
            // loadError is also set.
            when {
                s == null && loadError == null -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
                s == null -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    BkEmptyState(
                        icon = Icons.Filled.Receipt,
                        title = "Impossibile caricare",
                        message = loadError,
                    )
                }
                else -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 18.dp)
                            .padding(top = 14.dp, bottom = 24.dp + bottomPad),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Head card.
                        BkCard(modifier = Modifier.fillMaxWidth()) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The kind chip is always amber. The collection chip on the
                                    // right turns green only when ledger.riscosso is true.
                                    BkChip(extKindLabel(s.kind).uppercase(), tone = BkChipTone.Amber)
                                    if (s.externalOperatorName != null) {
                                        // Shown whenever an external operator name is present,
                                        // whether or not that operator has been paid.
                                        BkChip("Affidata fuori", tone = BkChipTone.Neutral)
                                    }
                                    // The weighted spacer pushes the collection chip to the far
                                    // end of the row.
                                    Spacer(Modifier.weight(1f))
                                    BkChip(
                                        if (s.ledger.riscosso) "Incassato" else "Da incassare",
                                        tone = if (s.ledger.riscosso) BkChipTone.Ok else BkChipTone.Amber,
                                    )
                                }
                                Text(
                                    text = extTitle(s),
                                    style = TextStyle(
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Black,
                                        color = BkColor.ink,
                                    ),
                                )
                                // Pieces are appended only when present. Date, time and end time
                                // give "<day> · 09:00 11:30"; with no start time the end time
                                // follows the day directly, as "<day> 11:30".
                                val whenLabel = buildString {
                                    append(extDayLabel(s.date))
                                    s.time?.let { append(" · $it") }
                                    s.endTime?.let { append(" $it") }
                                }
                                Text(
                                    text = whenLabel,
                                    style = TextStyle(
                                        fontSize = 13.5.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        color = BkColor.muted,
                                    ),
                                )
                                // Null ends are dropped before joining. Both present give "A · B",
                                // one gives just that end, and none gives an empty string, which
                                // hides the line.
                                val route = listOfNotNull(s.routeFrom, s.routeTo).joinToString(" · ")
                                if (route.isNotEmpty()) {
                                    Text(
                                        text = route,
                                        style = TextStyle(
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            color = BkColor.muted,
                                        ),
                                    )
                                }
                            }
                        }

                        // Guest + channel card.
                        BkCard(modifier = Modifier.fillMaxWidth()) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                BkLabel("Cliente e canale")
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = "Cliente",
                                        style = TextStyle(fontSize = 13.5.sp, color = BkColor.muted),
                                    )
                                    Spacer(Modifier.weight(1f))
                                    val guestName = s.guestName
                                    // With a name, GuestContactRow wraps the name text and
                                    // receives the contact data. Without one, a bold placeholder
                                    // is shown and no contact row is built.
                                    if (guestName != null) {
                                        GuestContactRow(
                                            api = api,
                                            name = guestName,
                                            phone = s.guestPhone,
                                            email = s.guestEmail,
                                            waUrl = s.guestWaQuickUrl,
                                            serviceId = s.id,
                                            onOpenExternal = onOpenExternal,
                                        ) {
                                            Text(
                                                text = guestName,
                                                style = TextStyle(
                                                    fontSize = 13.5.sp,
                                                    fontWeight = FontWeight.SemiBold,
                                                    color = BkColor.ink,
                                                ),
                                            )
                                        }
                                    } else {
                                        Text(
                                            text = "Non indicato",
                                            style = TextStyle(
                                                fontSize = 13.5.sp,
                                                fontWeight = FontWeight.Bold,
                                                color = BkColor.ink,
                                            ),
                                        )
                                    }
                                }
                                // The phone row appears whenever the phone is non-null, even if
                                // empty, while the email row below also requires a non-empty
                                // value.
                                s.guestPhone?.let {
                                    BkKVRow(
                                        label = "Telefono",
                                        value = it,
                                    )
                                }
                                s.guestEmail?.takeIf { it.isNotEmpty() }?.let {
                                    BkKVRow(
                                        label = "Email",
                                        value = it,
                                    )
                                }
                                // The stored locale is turned into a display label by
                                // ClientVoucherText.localeLabel.
                                s.guestLocale?.let {
                                    BkKVRow(
                                        label = "Lingua",
                                        value = ClientVoucherText.localeLabel(it),
                                    )
                                }
                                // Always shown; a null pax shows a placeholder instead of hiding
                                // the row.
                                BkKVRow(
                                    label = "Ospiti",
                                    value = s.pax?.toString() ?: "Non indicati",
                                )
                                BkKVRow(
                                    label = "Canale",
                                    value = extChannelLabel(s),
                                )
                                s.supplierDueDate?.let {
                                    BkKVRow(
                                        label = "Scadenza fornitore",
                                        value = extDayLabel(it),
                                    )
                                }
                            }
                        }

                        // Amounts card.
                        BkCard(modifier = Modifier.fillMaxWidth()) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                BkLabel("Importi")
                                BkKVRow(
                                    label = "Prezzo (netto)",
                                    value = euro(s.price),
                                )
                                // Optional amounts get a row only when present, whereas the ledger
                                // totals below are always shown.
                                s.clientPrice?.let {
                                    BkKVRow(
                                        label = "Al cliente",
                                        value = euro(it),
                                    )
                                }
                                s.balanceAmount?.let {
                                    BkKVRow(
                                        label = "Da incassare a bordo",
                                        value = euro(it),
                                    )
                                }
                                BkKVRow(
                                    label = "Incassato",
                                    value = euro(s.ledger.incasso),
                                    color = BkColor.ok,
                                )
                                // The same avere figure is labelled as owed by the supplier when
                                // the service has a supplierId, and as owed by the client
                                // otherwise.
                                BkKVRow(
                                    label = if (s.supplierId != null) "Avere dal fornitore" else "Avere dal cliente",
                                    value = euro(s.ledger.avere),
                                    color = BkColor.amber,
                                )
                                // Dare appears only when strictly positive, so zero or negative
                                // values stay hidden.
                                if (s.ledger.dare > 0.0) {
                                    BkKVRow(
                                        label = "Dare al fornitore",
                                        value = euro(s.ledger.dare),
                                        color = BkColor.danger,
                                    )
                                }
                                // The margin row appears only alongside an external operator cost.
                                // Its value is the model's margin and is not computed here.
                                s.externalOperatorCost?.let {
                                    BkKVRow(
                                        label = "Costo operatore esterno",
                                        value = euro(it),
                                    )
                                    BkKVRow(
                                        label = "Margine",
                                        value = euro(s.margin),
                                    )
                                }
                                // These chips follow the settlement timestamps, the same
                                // conditions that hide the matching settle buttons below.
                                if (s.supplierSettledAt != null) {
                                    BkChip("Fornitore saldato", tone = BkChipTone.Ok)
                                }
                                if (s.externalOperatorSettledAt != null) {
                                    BkChip("Operatore pagato", tone = BkChipTone.Ok)
                                }
                            }
                        }

                        // Guest quick actions.
                        GuestQuickActions(
                            api = api,
                            phone = s.guestPhone,
                            email = s.guestEmail,
                            name = s.guestName,
                            waUrl = s.guestWaQuickUrl,
                            serviceId = s.id,
                            voucherTitle = "Voucher al cliente",
                            onOpenExternal = onOpenExternal,
                        )

                        // Notes.
                        val notes = s.notes
                        // isNullOrEmpty also hides the card for an empty string, not just for
                        // null.
                        if (!notes.isNullOrEmpty()) {
                            BkCard(modifier = Modifier.fillMaxWidth()) {
                                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    BkLabel("Note")
                                    Text(
                                        text = s.notes ?: "",
                                        style = TextStyle(
                                            fontSize = 13.5.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            color = BkColor.ink,
                                        ),
                                    )
                                }
                            }
                        }

                        // Collect is offered only while the service is not yet collected. The
                        // field is prefilled from balanceAmount, so 120.0 becomes "120.0", or left
                        // empty when there is no balance.
                        if (!s.ledger.riscosso) {
                            BkPrimaryButton(
                                text = "Registra incasso",
                                onClick = {
                                    collectText = s.balanceAmount?.toString() ?: ""
                                    showCollect = true
                                },
                                loading = isBusy,
                                enabled = !isBusy,
                            )
                        }

                        // Each settle button needs both a linked party and no settlement
                        // timestamp. After a successful run, the reload brings back the updated
                        // service and the button is hidden once its timestamp is set.
                        if (s.supplierId != null && s.supplierSettledAt == null) {
                            BkGhostButton(
                                text = "Salda fornitore",
                                onClick = { confirm = "supplier" },
                                enabled = !isBusy,
                            )
                        }
                        // Same rule as the supplier button, applied to the external operator id
                        // and its paid timestamp.
                        if (s.externalOperatorId != null && s.externalOperatorSettledAt == null) {
                            BkGhostButton(
                                text = "Pagato operatore esterno",
                                onClick = { confirm = "operator" },
                                enabled = !isBusy,
                            )
                        }
                        // Edit hands the currently loaded service to the caller. This screen
                        // reloads only when the caller changes reloadToken.
                        BkGhostButton(
                            text = "Modifica",
                            onClick = { onEdit(s) },
                            enabled = !isBusy,
                        )
                        // Delete stays enabled but ignores clicks while busy, so its confirm
                        // dialog cannot open during a mutation.
                        BkDangerButton(
                            text = "Elimina",
                            onClick = { if (!isBusy) confirm = "delete" },
                        )

                        Spacer(Modifier.width(0.dp))
                    }
                }
            }
        }

        // Drawn after the column so it sits on top. A null toast is passed through as is, and
        // dismissing clears the state.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = bottomPad + 18.dp),
        )
    }

    // Dismissing, whether by tapping outside or by Annulla, only closes the dialog. collectText is
    // kept until the next open overwrites it.
    if (showCollect) {
        AlertDialog(
            onDismissRequest = { showCollect = false },
            title = { Text("Registra incasso") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Quanto hai incassato dal cliente. Vuoto = il saldo dichiarato.")
                    BkField("Importo (€)") {
                        OutlinedTextField(
                            value = collectText,
                            onValueChange = { collectText = it },
                            singleLine = true,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showCollect = false
                    runMutation {
                        // This goes through runMutation above, so the collect goes through the
                        // busy, reload and notify path. The current field text, even when empty,
                        // is passed to collectAction as it stands.
                        collectAction(api, serviceId, collectText)
                    }
                }) { Text("Registra") }
            },
            dismissButton = {
                TextButton(onClick = { showCollect = false }) { Text("Annulla") }
            },
        )
    }

    // Snapshot of confirm. The click handler clears confirm first, and this captured value still
    // decides which action runs.
    val which = confirm
    if (which != null) {
        // Any value other than supplier or operator, delete included, gets the delete wording.
        val (title, body, cta) = when (which) {
            "supplier" -> Triple(
                "Saldare la partita con il fornitore?",
                "L'avere di questo servizio risulterà incassato.",
                "Salda",
            )
            "operator" -> Triple(
                "Segnare pagato l'operatore esterno?",
                "Il costo pattuito risulterà pagato.",
                "Pagato",
            )
            else -> Triple(
                "Eliminare il servizio?",
                "Sparisce da planning e contabilità. Non si può annullare.",
                "Elimina",
            )
        }
        // Dismissing only clears confirm, and no action runs.
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(title) },
            text = { Text(body) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    when (which) {
                        "supplier" -> runMutation {
                            // Goes through runMutation, so the busy flag, reload and onMutated
                            // apply after success.
                            markSupplierSettled(api, serviceId)
                        }
                        "operator" -> runMutation {
                            // Same runMutation path as the supplier settlement.
                            markOperatorPaid(api, serviceId)
                        }
                        else -> scope.launch {
                            // Delete skips runMutation: there is no busy flag and no reload here.
                            // deleteService is handed onMutated, onBack and a toast setter
                            // instead.
                            deleteService(
                                api = api,
                                serviceId = serviceId,
                                onMutated = onMutated,
                                onBack = onBack,
                                setToast = { toast = it },
                            )
                        }
                    }
                }) {
                    // Only the delete action gets the danger colour; the others keep the default
                    // colour.
                    Text(cta, color = if (which == "delete") BkColor.danger else Color.Unspecified)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("Annulla") }
            },
        )
    }
}

/**
 * Records the collected payment: a blank [text] collects the declared balance, any other text must
 * read as an amount ("120", "120,50").
 */
suspend fun collectAction(api: SkipperApi, serviceId: String, text: String) {
    val amount = if (text.isBlank()) null else parseEuro(text) ?: throw IllegalArgumentException("Importo non valido.")
    api.collectExtService(serviceId, amount)
}

/** Settles the supplier's side of the service. */
suspend fun markSupplierSettled(api: SkipperApi, serviceId: String) {
    api.settle(serviceId, "supplier")
}

/** Marks the external operator's agreed cost as paid. */
suspend fun markOperatorPaid(api: SkipperApi, serviceId: String) {
    api.settle(serviceId, "operator")
}

/** Deletes the service, then tells the caller and leaves; a failure shows in the toast. */
suspend fun deleteService(
    api: SkipperApi,
    serviceId: String,
    onMutated: () -> Unit,
    onBack: () -> Unit,
    setToast: (BkToastData?) -> Unit,
) {
    try {
        api.deleteExtService(serviceId)
        onMutated()
        onBack()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setToast(BkToastData(e.message ?: "Eliminazione non riuscita.", BkChipTone.Danger))
    }
}

/*
 * All three helpers take Compose MutableState holders from the screen and write through them with
 * property delegates, so each change lands in the screen's own state and triggers recomposition.
 * runExtServiceAction wraps a suspend block supplied by the caller with the busy flag, a toast and
 * a reload, and reuses loadExtService so every successful action ends with a fresh fetch.
 */
// Helpers used by ExtServiceDetailScreen: loading the service, running an action
// against it, and preparing the collect dialog.

// Loads the service. On failure the error is kept, and if a service is already
// shown it is also reported as a toast.
private suspend fun loadExtService(
    api: SkipperApi,
    serviceId: String,
    serviceState: MutableState<ExtService?>,
    loadErrorState: MutableState<String?>,
    toastState: MutableState<BkToastData?>,
) {
    // These local delegates read and write the caller's state directly, and nothing is returned.
    var service by serviceState
    var loadError by loadErrorState
    var toast by toastState
    try {
        service = api.extService(serviceId).service
        // The error is cleared only after a successful fetch. On failure, the service already
        // shown stays in place.
        loadError = null
    } catch (e: Exception) {
        loadError = e.message ?: "Errore di caricamento."
        // On a first load with no service yet, the error goes only to loadError and no toast is
        // shown.
        if (service != null) {
            toast = BkToastData(loadError ?: "Errore di caricamento.", BkChipTone.Danger)
        }
    }
}

// Runs an action while busy; on success shows its message, notifies the caller
// and reloads the service, on failure shows the error.
private fun runExtServiceAction(
    scope: CoroutineScope,
    isBusyState: MutableState<Boolean>,
    onMutated: () -> Unit,
    toastState: MutableState<BkToastData?>,
    api: SkipperApi,
    serviceId: String,
    serviceState: MutableState<ExtService?>,
    loadErrorState: MutableState<String?>,
    block: suspend () -> String,
) {
    var isBusy by isBusyState
    var toast by toastState
    // This is set before launching, so the busy flag is already true when this call returns.
    isBusy = true
    scope.launch {
        try {
            val msg = block()
            toast = BkToastData(msg, BkChipTone.Ok)
            onMutated()
            // loadExtService catches its own failures, so they never reach the catch below. When a
            // service is shown, a failed reload replaces the success toast.
            loadExtService(api, serviceId, serviceState, loadErrorState, toastState)
        } catch (e: Exception) {
            toast = BkToastData(e.message ?: "Operazione non riuscita.", BkChipTone.Danger)
        } finally {
            // This runs after both success and failure, once the reload has finished.
            isBusy = false
        }
    }
}

// Prefills the collect amount with the open balance, or the price when there is none,
// and opens the collect dialog.
private fun prepareCollect(
    s: ExtService,
    collectTextState: MutableState<String>,
    showCollectState: MutableState<Boolean>,
) {
    var collectText by collectTextState
    var showCollect by showCollectState
    // When balanceAmount is null, price is used instead.
    collectText = plainEuro(s.balanceAmount ?: s.price)
    showCollect = true
}
