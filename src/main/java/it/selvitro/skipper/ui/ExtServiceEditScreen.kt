/*
 * Builds the Compose screen that creates or edits an external service, with each form field held
 * in its own remembered state and seeded first from `existing`, then from `prefill`, then from
 * fixed defaults. A single `LaunchedEffect` loads the fleet, the counterparts and the product
 * catalogue into state. Until the fleet arrives, a `when` shows a spinner, and if loading fails it
 * shows an error state instead of the form. On every recomposition the code recomputes the
 * supplier and operator lists, the normalized time, the parsed price and the `canSubmit` gate from
 * that state. The save button hands all the field values to `submitExtService`, along with
 * callbacks that write the submitting flag, error, toast and slot warning back into this screen's
 * state. Dismissing the warning dialog leaves the screen through `onBack`.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkAppBar
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkDateField
import it.selvitro.core.design.BkEmptyState
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.core.design.BkRadius
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fallback charter formats, used when the selected boat exposes no `formats` list or no boat is
 * selected. Each Triple is the format value stored in `format`, the row label, and the time window
 * shown on the row. For example, with no boat chosen the first row reads "Giornata intera" with
 * "09:00 18:00", and picking it sets `format` to "full_day".
 */
private val DEFAULT_FORMATS = listOf(
    Triple("full_day", "Giornata intera", "09:00 18:00"),
    Triple("half_day_am", "Mezza giornata mattina", "09:00 13:00"),
    Triple("half_day_pm", "Mezza giornata pomeriggio", "14:00 18:00"),
    Triple("sunset", "Tramonto", "17:30 20:30"),
)

/**
 * Create/edit form for an external service.
 *
 * `existing` switches the form to edit mode: the fields are pre-filled from it
 * and the title and button label change.
 */
@Composable
fun ExtServiceEditScreen(
    api: SkipperApi,
    prefill: ExtPrefill? = null,
    existing: ExtService? = null,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    StatusBarIcons(dark = false)

    // A null value means the fleet has not loaded yet or failed to load; the `when` below uses
    // this to choose between spinner, form and error state.
    var boats by remember { mutableStateOf<List<FleetBoat>?>(null) }
    // Starts empty rather than null so the supplier and operator filters below work before loading
    // finishes.
    var counterparts by remember { mutableStateOf<List<Counterpart>>(emptyList()) }
    // Stays empty if the catalogue call fails, which hides the tour picker entirely.
    var products by remember { mutableStateOf<List<BoatProductRow>>(emptyList()) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Today's date in the SKIPPER_ROME_ZONE zone as an ISO yyyy-MM-dd string. It is recomputed on
    // each recomposition and used as the default date, and also as the value put back whenever a
    // date field is cleared.
    val todayDate = LocalDate.now(SKIPPER_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE)

    // ---- Form state (pre-filled in edit mode, fresh/prefilled in create mode) ----
    var kind by remember { mutableStateOf(existing?.kind ?: "charter") }
    // The precedence is `existing`, then `prefill`, then today. Because `remember` has no keys,
    // these initial values are read only once, so later changes to `existing` or `prefill` do not
    // reset the form.
    var date by remember { mutableStateOf(existing?.date ?: prefill?.date ?: todayDate) }
    // Only an existing service with an external operator id starts in "operator" mode; every new
    // service starts as "boat".
    var who by remember { mutableStateOf(if (existing?.externalOperatorId != null) "operator" else "boat") }
    var boatId by remember { mutableStateOf(existing?.boatId ?: prefill?.boatId) }
    var operatorId by remember { mutableStateOf(existing?.externalOperatorId) }
    // Amounts are edited as text. An existing cost is turned into an editable string by
    // `plainEuro`, and a missing cost gives an empty field.
    var operatorCost by remember { mutableStateOf(existing?.externalOperatorCost?.let(::plainEuro) ?: "") }
    // A null value means no format is picked, and `canSubmit` blocks charters until one is chosen.
    var format by remember { mutableStateOf(existing?.charterFormat ?: prefill?.charterFormat) }
    var time by remember { mutableStateOf(existing?.time ?: prefill?.slotTime ?: "10:00") }
    // Defaults to 240 minutes, which is 4 h. The stepper moves in 30-minute steps, lowering only
    // while above 30 and raising only while below 720, so starting from 240 the value stays
    // between 30 and 720.
    var durationMin by remember { mutableIntStateOf(existing?.durationMin ?: 240) }
    var productId by remember { mutableStateOf(existing?.boatProductId) }
    var routeFrom by remember { mutableStateOf(existing?.routeFrom ?: "") }
    var routeTo by remember { mutableStateOf(existing?.routeTo ?: "") }
    // Defaults to 2 guests; the stepper keeps the count between 0 and 200.
    var pax by remember { mutableIntStateOf(existing?.pax ?: 2) }
    var guestName by remember { mutableStateOf(existing?.guestName ?: "") }
    var guestPhone by remember { mutableStateOf(existing?.guestPhone ?: "") }
    var guestEmail by remember { mutableStateOf(existing?.guestEmail ?: "") }
    var guestLocale by remember { mutableStateOf(existing?.guestLocale) }
    var supplierId by remember { mutableStateOf(existing?.supplierId) }
    // A null value means the due-date switch is off.
    var supplierDueDate by remember { mutableStateOf(existing?.supplierDueDate) }
    var price by remember { mutableStateOf(existing?.price?.let(::plainEuro) ?: "") }
    var balance by remember { mutableStateOf(existing?.balanceAmount?.let(::plainEuro) ?: "") }
    var notes by remember { mutableStateOf(existing?.notes ?: "") }

    // Set through `submitExtService`'s `onSubmitting` callback; while it is true, `canSubmit` is
    // false and the button cannot be pressed again.
    var isSubmitting by remember { mutableStateOf(false) }
    var submitError by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    // Warning shown in the slot warning dialog after a save.
    var saveWarning by remember { mutableStateOf<String?>(null) }
    // Coroutine scope tied to this composition, handed to `submitExtService` so the save work runs
    // in it.
    val scope = rememberCoroutineScope()

    // The `Unit` key makes this run once when the screen enters composition, not on every
    // recomposition. Fleet and counterparts share one try block, so if counterparts fail after the
    // fleet succeeded, `boats` is already set and the form shows with empty counterpart lists.
    LaunchedEffect(Unit) {
        try {
            boats = api.fleet().boats
            counterparts = api.counterparts(all = true).counterparts
            loadError = null
            // Pre-select the first boat (only when nothing was prefilled).
            if (existing == null && boatId == null) boatId = boats?.firstOrNull()?.boatId
        } catch (e: Exception) {
            // Falls back to a generic message when the exception carries none.
            loadError = e.message ?: "Errore di caricamento."
        }
        // Catalogue for the tour picker; best-effort.
        products = runCatching { api.products().products }.getOrDefault(emptyList())
    }

    // Local snapshots of the delegated state, so null checks on them can smart-cast.
    val boatList = boats
    // Null when no boat is selected or the id is not in the loaded fleet; in both cases the
    // charter formats fall back to `DEFAULT_FORMATS`.
    val selectedBoat = boatList?.firstOrNull { it.boatId == boatId }
    // Archived counterparts are hidden unless they are the one already selected. This way, editing
    // a service linked to an archived supplier or operator still shows its name and keeps it
    // selectable.
    val suppliers = counterparts.filter { it.kind == "supplier" && (!it.archived || it.id == supplierId) }
    val operators = counterparts.filter { it.kind == "operator" && (!it.archived || it.id == operatorId) }
    // Only enforced for non-charter kinds; charters submit even if the time text does not
    // normalize.
    val normalizedTime = normalizeTime(time)
    val parsedPrice = parseEuro(price)
    // Every condition must hold before saving. For example, a charter by own boat with a boat
    // chosen and a parsable price stays blocked until a format row is tapped. A "transfer" instead
    // ignores the format but needs a valid time.
    val canSubmit = !isSubmitting &&
        parsedPrice != null &&
        (who != "boat" || boatId != null) &&
        (who != "operator" || operatorId != null) &&
        (kind != "charter" || format != null) &&
        // Non-charter services need a valid HH:MM time.
        (kind == "charter" || normalizedTime != null)

    // The status bar inset becomes the column's top padding. The navigation bar inset is added to
    // the scroll content's bottom padding and to the toast's offset.
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // `saveWarning` is set only by the `onWarning` callback of the save. Dismissing the dialog
    // clears it first and then leaves the screen through `onBack`.
    SlotWarningDialog(
        message = saveWarning,
        onDismiss = {
            saveWarning = null
            onBack()
        },
    )

    // The Box layers the toast over the form column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BkColor.screen)
                .padding(top = topInset),
        ) {
            BkAppBar(
                title = if (existing != null) "Modifica servizio esterno" else "Servizio esterno",
                onBack = onBack,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            )
            HorizontalDivider(color = BkColor.line, thickness = 1.dp)

            // Picks one of three states. If boats are null with no error, a spinner shows. If
            // boats are loaded, the form shows even when `loadError` is set. If boats are null
            // with an error, the error state shows.
            when {
                boatList == null && loadError == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
                boatList != null -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(horizontal = 18.dp)
                        .padding(top = 14.dp, bottom = 24.dp + navBottom),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // 1. Tipo
                    BkLabel("Tipo")
                    // Changing the kind does not reset `format`, `time` or `productId`; it only
                    // clears the last submit error.
                    ExtChoiceRow(
                        listOf(
                            "charter" to "Privata",
                            "tour" to "Tour",
                            "transfer" to "Transfer",
                            "other" to "Altro",
                        ),
                        kind,
                    ) {
                        kind = it
                        submitError = null
                    }

                    // 2. Data e chi la fa
                    BkDateField("Data", date, {
                        // Clearing the field reverts to today, so `date` is never blank.
                        date = it.ifBlank { todayDate }
                        submitError = null
                    })
                    BkLabel("Chi la fa")
                    ExtChoiceRow(
                        listOf("boat" to "Barca propria", "operator" to "Operatore esterno"),
                        who,
                    ) {
                        who = it
                        submitError = null
                    }
                    // Any value other than "boat" is the external-operator branch, which shows the
                    // operator picker and the agreed cost.
                    if (who != "boat") {
                        // The picker shows the chosen operator's name, "Nessuno in anagrafica"
                        // when the list is empty, and "Scegli" otherwise.
                        BkPickerField(
                            label = "Operatore esterno",
                            selected = operators.firstOrNull { it.id == operatorId }?.name
                                ?: if (operators.isEmpty()) "Nessuno in anagrafica" else "Scegli",
                            options = operators.map { op ->
                                BkPickerOption(op.name, op.id == operatorId) { operatorId = op.id }
                            },
                            hint = "Aggiungi gli operatori esterni dalle Impostazioni.",
                        )
                        // The cost is only read for the margin hint below and as raw text for
                        // `submitExtService`; it is not part of `canSubmit`.
                        BkField("Costo pattuito (€)") {
                            ExtTextField(operatorCost, { operatorCost = it }, "importo", KeyboardType.Decimal)
                        }
                    } else {
                        // With an empty fleet no boat rows render, so `boatId` stays null and
                        // `canSubmit` stays false in boat mode.
                        if (boatList.isEmpty()) {
                            Text(
                                "Nessuna barca in flotta.",
                                style = TextStyle(color = BkColor.faint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                        boatList.forEach { boat ->
                            ExtBoatRow(boat, selected = boat.boatId == boatId) {
                                // Formats belong to the boat, so a new boat clears the picked one.
                                boatId = boat.boatId
                                format = null
                                submitError = null
                            }
                        }
                    }

                    // 3/4. Formato o orario + durata
                    if (kind == "charter") {
                        BkLabel("Formato")
                        // The selected boat's own formats take precedence, each shown with a
                        // window built as "start end". The defaults are used only when there is no
                        // boat or it has no formats list.
                        val formatRows = selectedBoat?.formats?.takeIf { it.isNotEmpty() }?.map { f ->
                            Triple(f.format, f.label, "${f.start} ${f.end}")
                        } ?: DEFAULT_FORMATS
                        // Each row is selected when its value equals `format`; tapping a row
                        // stores that value.
                        formatRows.forEach { (value, label, window) ->
                            ExtFormatRow(label, window, selected = format == value) {
                                format = value
                                submitError = null
                            }
                        }
                        // The note shows only for charters handed to an external operator.
                        if (who == "operator") {
                            Text(
                                "Affidata fuori: il formato vale per il cliente, nessuna barca tua viene occupata.",
                                style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                            )
                        }
                    } else {
                        BkLabel("Orario e durata")
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Box(Modifier.weight(1f)) {
                                BkField("Orario (HH:MM)") {
                                    ExtTextField(time, { time = it }, "10:00")
                                }
                            }
                            Box(Modifier.weight(1f)) {
                                // Formats minutes as hours plus leftover minutes: 240 shows "4 h"
                                // and 270 shows "4 h 30 min".
                                ExtStepperRow(
                                    label = "Durata",
                                    valueText = if (durationMin % 60 == 0) "${durationMin / 60} h"
                                    else "${durationMin / 60} h ${durationMin % 60} min",
                                    onMinus = { if (durationMin > 30) durationMin -= 30 },
                                    onPlus = { if (durationMin < 12 * 60) durationMin += 30 },
                                )
                            }
                        }
                        // Tour: optionally link a catalogue product.
                        if (kind == "tour" && products.isNotEmpty()) {
                            // When `productId` is not found in the catalogue, the picker label
                            // falls back to "Nessuno".
                            val selectedProduct = products.firstOrNull { it.id == productId }
                            BkPickerField(
                                label = "Tour del catalogo",
                                selected = selectedProduct?.name ?: "Nessuno",
                                options = buildList {
                                    // The first option unlinks the catalogue product by clearing
                                    // `productId`.
                                    add(BkPickerOption("Nessuno", productId == null) { productId = null })
                                    products.forEach { p ->
                                        add(BkPickerOption(p.name ?: "Servizio", p.id == productId) { productId = p.id })
                                    }
                                },
                            )
                        }
                    }

                    // 5. Rotta e ospiti
                    BkLabel("Rotta e ospiti")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) { BkField("Da") { ExtTextField(routeFrom, { routeFrom = it }, "Sorrento") } }
                        Box(Modifier.weight(1f)) { BkField("A") { ExtTextField(routeTo, { routeTo = it }, "Capri") } }
                    }
                    // The label is singular only for exactly one guest, so 0 shows "0 ospiti".
                    ExtStepperRow(
                        label = "Ospiti",
                        valueText = if (pax == 1) "1 ospite" else "$pax ospiti",
                        onMinus = { if (pax > 0) pax -= 1 },
                        onPlus = { if (pax < 200) pax += 1 },
                    )

                    // 6. Cliente
                    BkLabel("Cliente")
                    BkField("Nome e cognome") { ExtTextField(guestName, { guestName = it }, "Nome del cliente") }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) { BkField("Telefono") { ExtTextField(guestPhone, { guestPhone = it }, "+39 …", KeyboardType.Phone) } }
                        Box(Modifier.weight(1f)) { BkField("Email") { ExtTextField(guestEmail, { guestEmail = it }, "facoltativa", KeyboardType.Email) } }
                    }
                    SkLocalePicker("Lingua del cliente", guestLocale, { guestLocale = it })

                    // 7. Canale e importi
                    BkLabel("Canale")
                    // "Diretto" stands for a null `supplierId` and is always the first option,
                    // ahead of the filtered suppliers.
                    BkPickerField(
                        label = "Chi manda il cliente",
                        selected = suppliers.firstOrNull { it.id == supplierId }?.name ?: "Diretto",
                        options = listOf(BkPickerOption("Diretto", supplierId == null) { supplierId = null }) +
                            suppliers.map { option ->
                                BkPickerOption(option.name, option.id == supplierId) { supplierId = option.id }
                            },
                    )
                    // The due-date controls appear only while a supplier is chosen. Switching back
                    // to "Diretto" hides them but does not clear `supplierDueDate`.
                    if (supplierId != null) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Scadenza pagamento fornitore",
                                modifier = Modifier.weight(1f),
                                style = TextStyle(color = BkColor.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
                            )
                            // Turning the switch on seeds the due date with today; turning it off
                            // sets it back to null.
                            Switch(
                                checked = supplierDueDate != null,
                                onCheckedChange = { supplierDueDate = if (it) todayDate else null },
                            )
                        }
                        if (supplierDueDate != null) {
                            // A cleared due date reverts to today, so it is never blank while the
                            // switch is on.
                            BkDateField("Scadenza", supplierDueDate, { supplierDueDate = it.ifBlank { todayDate } })
                        }
                    }
                    BkLabel("Importi")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) { BkField("Prezzo del servizio (€)") { ExtTextField(price, { price = it }, "importo", KeyboardType.Decimal) } }
                        Box(Modifier.weight(1f)) { BkField("Da incassare a bordo (€)") { ExtTextField(balance, { balance = it }, "vuoto = niente", KeyboardType.Decimal) } }
                    }

                    // 8. Save
                    val hint = buildString {
                        // The first sentence depends on whether a supplier sends the client. The
                        // margin sentence is added only in operator mode and only when the price
                        // parses. For example, a price of 300 and a cost of 120 give 180, and a
                        // cost that does not parse counts as 0.
                        append(
                            if (supplierId != null) "Avere dal fornitore = prezzo meno quanto incassi a bordo."
                            else "Cliente diretto: avere = quanto il cliente deve ancora.",
                        )
                        parsedPrice?.let { pr ->
                            if (who == "operator") {
                                val margin = pr - (parseEuro(operatorCost) ?: 0.0)
                                append(" Margine stimato ${euro(margin)}.")
                            }
                        }
                    }
                    Text(
                        hint,
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                    BkLabel("Note")
                    BkField("Note") {
                        ExtTextField(notes, { notes = it }, "Itinerario, accordi, skipper", singleLine = false)
                    }
                    // The last save error appears just above the button. Editing kind, date, who,
                    // boat or format clears it.
                    submitError?.let {
                        Text(
                            it,
                            style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                    // The button is dimmed to 60% opacity whenever `canSubmit` is false, and it
                    // also receives the submitting flag and the gate itself.
                    BkPrimaryButton(
                        if (existing != null) "Salva modifiche" else "Salva servizio esterno",
                        {
                            // Fields are passed as raw text, except time, which is the normalized
                            // value and may be null for charters. The callbacks write the
                            // submitting flag, error, toast and warning back into this screen's
                            // state. `onSaved` and `onBack` are passed through unchanged.
                            submitExtService(
                                scope = scope,
                                api = api,
                                existing = existing,
                                kind = kind,
                                date = date,
                                who = who,
                                boatId = boatId,
                                operatorId = operatorId,
                                operatorCost = operatorCost,
                                format = format,
                                time = normalizedTime,
                                durationMin = durationMin,
                                productId = productId,
                                routeFrom = routeFrom,
                                routeTo = routeTo,
                                pax = pax,
                                guestName = guestName,
                                guestPhone = guestPhone,
                                guestEmail = guestEmail,
                                supplierId = supplierId,
                                supplierDueDate = supplierDueDate,
                                price = price,
                                balance = balance,
                                notes = notes,
                                guestLocale = guestLocale,
                                onSubmitting = { isSubmitting = it },
                                onError = { submitError = it },
                                onToast = { toast = it },
                                onWarning = { saveWarning = it },
                                onSaved = onSaved,
                                onBack = onBack,
                            )
                        },
                        Modifier.alpha(if (canSubmit) 1f else 0.6f),
                        isSubmitting,
                        canSubmit,
                    )
                    Text(
                        "Nessun voucher, nessuna notifica: è solo la tua organizzazione e la tua contabilità.",
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
                else -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    // Reached only when boats are still null and `loadError` is set; the message
                    // shown is that error text.
                    BkEmptyState(
                        icon = Icons.Filled.DirectionsBoat,
                        title = "Impossibile caricare",
                        message = loadError,
                    )
                }
            }
        }
        // Anchored at the bottom, 18 dp above the navigation bar. Dismissing it clears `toast`,
        // which is set only by the save's `onToast` callback.
        BkToast(
            toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = navBottom + 18.dp),
        )
    }
}

/*
 * Formats euro amounts for display and draws one tappable boat row in a list of fleet boats. The
 * plain-euro helper shows a whole value such as 12.0 as "12" with no locale formatting, and 12.5
 * as "12,50" with the Italian comma. The row holds no state: the caller passes whether the boat is
 * selected and reacts to the tap through the callback.
 */
/** Formats a euro amount: whole numbers without decimals, others with two (Italian locale). */
fun plainEuro(value: Double): String =
    if (value % 1.0 == 0.0) "${value.toLong()}" else "%.2f".format(Locale.ITALY, value)

/** Selectable boat row: a boat icon, the boat name and a check when chosen, with a highlighted border. */
@Composable
private fun ExtBoatRow(boat: FleetBoat, selected: Boolean, onSelect: () -> Unit) {
    // One shape feeds clip, background and border, so the fill, outline and tap area all share the
    // same rounded corners.
    val shape = RoundedCornerShape(BkRadius.tile)
    // Padding comes after the click modifier, so the padded margin also takes taps. A selected row
    // gets a second card colour and a thicker azure border, 1.5 dp instead of 1 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(
                if (selected) 1.5.dp else 1.dp,
                if (selected) BkColor.azure else BkColor.line,
                shape,
            )
            .bkNoRippleClickable(onSelect)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Passing null as the content description marks the icon as decorative; the boat name
        // gives the row its meaning.
        Icon(
            Icons.Filled.DirectionsBoat,
            null,
            modifier = Modifier.size(16.dp),
            tint = if (selected) BkColor.azure else BkColor.faint,
        )
        // The weight takes all free width, which pushes the check icon to the far edge.
        Text(
            text = boat.name,
            modifier = Modifier.weight(1f),
            style = TextStyle(
                color = BkColor.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        // An unselected row has no check icon, so the name can use that space.
        if (selected) {
            Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp), tint = BkColor.azure)
        }
    }
}

/*
 * Draws one option of a choice list as a rounded tile whose fill, outline and trailing check mark
 * all follow the selected flag; taps are passed to onSelect, so the caller keeps track of which
 * option is chosen.
 */
// A selectable row showing a label, a secondary line and a check mark when chosen.
@Composable
private fun ExtFormatRow(label: String, window: String, selected: Boolean, onSelect: () -> Unit) {
    // The same shape feeds clip, background and border, so the fill, the outline and the tappable
    // area share one set of corners.
    val shape = RoundedCornerShape(BkRadius.tile)
    // The click modifier sits before padding, so taps on the padding still count; a selected tile
    // gets a thicker azure border.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) BkColor.azure else BkColor.line, shape)
            .bkNoRippleClickable(onSelect)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Weight 1f gives the text column all the width the check icon leaves, which keeps the
        // icon against the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(label, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold))
            Text(window, style = TextStyle(color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold))
        }
        // The icon appears only when selected, and its null content description marks it as
        // decorative.
        if (selected) Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp), tint = BkColor.azure)
    }
}

/*
 * Draws one stepper field for the edit screen. The caller owns the value: it passes the display
 * text in and gets taps back through onMinus and onPlus. Nothing here holds state, so the shown
 * text changes only when the caller recomposes with a new valueText.
 */
// A bordered row with a label, a value text and minus and plus buttons.

@Composable
private fun ExtStepperRow(
    label: String,
    valueText: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    // Background and border use the same RoundedCornerShape(BkRadius.field), so the fill and the
    // outline share corners. Padding comes last, so it insets the content inside the drawn border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.fieldBg, RoundedCornerShape(BkRadius.field))
            .border(1.dp, BkColor.line, RoundedCornerShape(BkRadius.field))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column all the width left after the two 32dp buttons and the 10dp
        // spacer. That pushes the buttons to the right edge, and long text wraps instead of
        // crowding them out.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            BkLabel(label)
            Text(
                valueText,
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // clip comes before background, so the card fill takes the 10dp rounded shape. A tap only
        // calls onMinus; any lower bound on the value must be enforced by the caller.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                .bkNoRippleClickable(onMinus),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 15dp, centred in the 32dp box, so the whole box is the tap target, not
            // just the glyph.
            Icon(
                Icons.Filled.Remove,
                contentDescription = null,
                tint = BkColor.ink,
                modifier = Modifier.size(15.dp),
            )
        }
        Spacer(Modifier.size(10.dp))
        // Mirrors the minus box but calls onPlus. Keep size, shape and border in step with it so
        // the pair stays symmetric.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(BkColor.card)
                .border(1.dp, BkColor.line, RoundedCornerShape(10.dp))
                .bkNoRippleClickable(onPlus),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                tint = BkColor.ink,
                modifier = Modifier.size(15.dp),
            )
        }
    }
}

/*
 * Builds and sends the save request for an external service form. submitExtService takes every
 * field value and builds a field map in which values that don't fit the chosen kind or "who" are
 * sent as null. It then adds the guest locale and launches a coroutine that creates or updates the
 * service, reporting the outcome through onToast, onWarning or onError.
 */

/**
 * kind decides what submitExtService sends: charterFormat only for "charter", boatProductId only
 * for "tour", and time and durationMin only for kinds other than charter. Format and product state
 * is kept on a kind change, but it goes out as null when it doesn't apply.
 * who is compared with "boat" and "operator". Any other value sends fleetId,
 * externalOperatorId and externalOperatorCost all as null.
 * The supplier due date is sent only while a supplier is selected.
 *
 * The error is cleared and onSubmitting(true) is called before any field is read. time is passed
 * in already normalized and is not checked here.
 */
private fun submitExtService(
    scope: CoroutineScope,
    api: SkipperApi,
    existing: ExtService?,
    kind: String,
    date: String,
    who: String,
    boatId: String?,
    operatorId: String?,
    operatorCost: String,
    format: String?,
    time: String?,
    durationMin: Int,
    productId: String?,
    routeFrom: String,
    routeTo: String,
    pax: Int,
    guestName: String,
    guestPhone: String,
    guestEmail: String,
    supplierId: String?,
    supplierDueDate: String?,
    price: String,
    balance: String,
    notes: String,
    guestLocale: String?,
    onSubmitting: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onToast: (BkToastData) -> Unit,
    onWarning: (String) -> Unit,
    onSaved: () -> Unit,
    onBack: () -> Unit,
) { onError(null); onSubmitting(true)
    // The spread adds time and durationMin only for kinds other than charter. For "charter" these
    // keys are absent from the map, while every other conditional key is always present and may be
    // null. For example, "tour" gives both keys, and "charter" gives neither.
    val baseFields = mutableMapOf<String, Any?>(
        "kind" to kind, "date" to date,
        // Solo il cliente della scelta: fleetId solo se "da una nostra barca",
        // externalOperatorId solo se "da un operatore".
        "fleetId" to if (who == "boat") boatId else null,
        "externalOperatorId" to if (who == "operator") operatorId else null,
        // Costo dell'operatore — solo se "da un operatore".
        "externalOperatorCost" to if (who == "operator") parseEuro(operatorCost) else null,
        // Formato operatore — solo charter; lo svuotiamo per gli altri kind.
        "charterFormat" to if (kind == "charter") format else null,
        // Orario e durata non si inviano per il charter.
        *(if (kind == "charter") emptyArray<Pair<String, Any?>>()
          else arrayOf<Pair<String, Any?>>("time" to time, "durationMin" to durationMin)),
        // Pacchetto escursione — solo tour. Svuotato altrimenti.
        "boatProductId" to if (kind == "tour") productId else null,
        "routeFrom" to routeFrom.trim(), "routeTo" to routeTo.trim(),
        "pax" to pax, "guestName" to guestName.trim(),
        "guestPhone" to guestPhone.trim(), "guestEmail" to guestEmail.trim(),
        "supplierId" to supplierId,
        // Scadenza pagamento al fornitore — solo se c'è un fornitore.
        "supplierDueDate" to if (supplierId != null) supplierDueDate else null,
        "price" to parseEuro(price), "balanceAmount" to parseEuro(balance),
        "notes" to notes.trim(),
    )
    // The map returned here, not baseFields, is what the API call receives.
    val fields = baseFields.withGuestLocale(guestLocale)
    // The request runs in the caller's scope, so this function returns at once while the save is
    // still pending.
    scope.launch {
        try {
            // Aggiornamento se il servizio esiste già, altrimenti creazione.
            val res = if (existing != null) api.updateExtService(existing.id, fields)
                      else api.createExtService(fields)
            // The toast and onSaved fire on every successful call, even when the backend returns a
            // warning.
            onToast(BkToastData(
                if (existing != null) "Servizio aggiornato." else "Servizio esterno salvato.", BkChipTone.Ok))
            onSaved()
            // Con un avviso dal backend il form resta aperto e lo mostra;
            // altrimenti si torna indietro dopo una breve pausa.
            if (res.warning != null) onWarning(res.warning)
            else { delay(1200); onBack() }
        } catch (e: Exception) {
            // An exception from the API call, the toast or onSaved ends up here. A null message is
            // replaced by the generic text, and the form stays open.
            onError(e.message ?: "Operazione non riuscita.")
        } finally {
            // This runs after both success and failure. On the path with no warning, it runs only
            // after the 1200 ms pause and onBack.
            onSubmitting(false)
        }
    }
}
