/*
 * Renders the form that books a boat outing. It loads the fleet and the counterparts once, then
 * lets the user pick boat, date, priced format, guest, seller, prices and itinerary, and hands
 * everything to NewCharterScreenSubmit. All form values live in remembered state local to this
 * composable, and the parsed euros, canSubmit and the summary text are recomputed on every
 * recomposition. A second effect fills net price, client price and itinerary from the selected
 * boat's list whenever the boat, format or fleet changes, unless the user has already edited that
 * field. Submission reports back through the setters for error, busy flag, toast and save warning,
 * and dismissing the warning dialog calls onBack. The form's pieces follow it: the boat tile, the
 * guest stepper and its round button, the format row, and NewCharterScreenSubmit, which sends the
 * charter as an external service of kind charter.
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
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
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
import it.selvitro.skipper.data.BoatFormat
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * prefill seeds the boat, date and format only on first composition, because these remember calls
 * take no keys, so a later change to prefill is ignored. Prices and itinerary are never taken from
 * prefill directly; they come from the list-filling effect once the fleet has loaded.
 */
@Composable
    fun NewCharterScreen(
        api: SkipperApi,
        onBack: () -> Unit,
        onCreated: () -> Unit,
        prefill: CharterPrefill? = null
    ) {
        StatusBarIcons(dark = false)
        // A null value means the fleet is still loading or has failed to load, and loadError tells
        // those two cases apart in the layout below.
        val (boats, setBoats) = remember { mutableStateOf<List<FleetBoat>?>(null) }
        val (loadError, setLoadError) = remember { mutableStateOf<String?>(null) }
        val (selectedBoatId, setSelectedBoatId) = remember { mutableStateOf(prefill?.boatId) }
        // The date is kept as an ISO_LOCAL_DATE string, and without a prefill it defaults to today
        // in SKIPPER_ROME_ZONE.
        val (date, setDate) = remember { mutableStateOf(prefill?.date ?: LocalDate.now(SKIPPER_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE)) }
        val (selectedFormat, setSelectedFormat) = remember { mutableStateOf(prefill?.charterFormat) }
        val (counterparts, setCounterparts) = remember { mutableStateOf<List<Counterpart>>(emptyList()) }
        val (supplierId, setSupplierId) = remember { mutableStateOf<String?>(null) }
        val (netText, setNetText) = remember { mutableStateOf("") }
        // The edited flags are only ever set to true here, so once the user types in a field,
        // later boat or format changes never overwrite it again.
        val (netEdited, setNetEdited) = remember { mutableStateOf(false) }
        val (clientText, setClientText) = remember { mutableStateOf("") }
        val (clientEdited, setClientEdited) = remember { mutableStateOf(false) }
        val (balanceText, setBalanceText) = remember { mutableStateOf("") }
        val (itinerary, setItinerary) = remember { mutableStateOf("") }
        val (itineraryEdited, setItineraryEdited) = remember { mutableStateOf(false) }
        val (guestName, setGuestName) = remember { mutableStateOf("") }
        val (guestPhone, setGuestPhone) = remember { mutableStateOf("") }
        // Guests start at 2, and canSubmit requires at least 1.
        val (guests, setGuests) = remember { mutableIntStateOf(2) }
        val (isSubmitting, setSubmitting) = remember { mutableStateOf(false) }
        val (submitError, setSubmitError) = remember { mutableStateOf<String?>(null) }
        val (toast, setToast) = remember { mutableStateOf<BkToastData?>(null) }
        val (saveWarning, setSaveWarning) = remember { mutableStateOf<String?>(null) }
        // This scope is passed to the submit helper so that its work is tied to this composition.
        val scope = rememberCoroutineScope()

        // Carica flotta e controparti (i fornitori per il broker).
        LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs once per entry into composition. A fleet failure leaves
            // boats null and shows the error state. A counterparts failure falls back to an empty
            // list, which leaves only the direct-sale option.
            try { setBoats(api.fleet().boats); setLoadError(null) } catch (e: Exception) { setLoadError(e.message ?: "Errore di caricamento.") }
            // I fornitori sono facoltativi (broker): se falliscono, si vende in diretta.
            setCounterparts(runCatching { api.counterparts().counterparts }.getOrDefault(emptyList()))
        }

        // This is null when no boat is chosen, while the fleet is loading, or when a prefilled
        // boatId is not in the fleet.
        val selectedBoat = boats?.find { it.boatId == selectedBoatId }

        // Alla scelta di barca o tipologia: netto, cliente e itinerario dal listino,
        // se il partner non li ha già cambiati.
        LaunchedEffect(selectedBoatId, selectedFormat, boats) {
            // boats is an effect key, so a boat prefilled before the fleet arrives still gets its
            // list prices once loading finishes.
            val boat = selectedBoat ?: return@LaunchedEffect
            // If the format is null or not found on this boat, net and client are left untouched
            // and only the itinerary is refreshed.
            boat.formats.firstOrNull { it.format == selectedFormat }?.let { opt ->
                if (!netEdited) setNetText(opt.netPrice?.let { plainEuro(it) } ?: "")
                if (!clientEdited) setClientText(opt.price?.let { plainEuro(it) } ?: "")
            }
            if (!itineraryEdited) setItinerary(boat.itineraryHint ?: "")
        }

        // Only counterparts whose kind is exactly "supplier" are offered as sellers.
        val suppliers = counterparts.filter { it.kind == "supplier" }
        val netValue = parseEuro(netText)
        // A blank client or balance field becomes null without calling parseEuro, while net is
        // always parsed and may itself be null.
        val clientValue = clientText.trim().takeIf { it.isNotEmpty() }?.let(::parseEuro)
        val balanceValue = balanceText.trim().takeIf { it.isNotEmpty() }?.let(::parseEuro)
        // Net must parse to a value above zero, so an empty, unparsable or "0" net keeps the
        // button disabled, as does an in-flight submission.
        val canSubmit = selectedBoat != null && selectedFormat != null && date.isNotBlank() &&
            guestName.trim().isNotEmpty() && guests >= 1 && (netValue ?: 0.0) > 0.0 && !isSubmitting

        val systemTopInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        val systemBottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // Modale di avviso sul salvataggio.
        SlotWarningDialog(
            message = saveWarning,
            onDismiss = { setSaveWarning(null); onBack() }
        )
        // The Box lets the toast, declared after the Column, be drawn on top of the form at the
        // bottom edge.
        Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().background(BkColor.screen).padding(top = systemTopInset),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BkAppBar(title = "Aggiungi Uscita", onBack = onBack, modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp))
            HorizontalDivider(color = BkColor.line, thickness = 1.dp)

            // The local copy allows smart casts to non-null in the branches below.
            val loaded = boats
            when {
                // Both values null means loading, so only the spinner is shown.
                loaded == null && loadError == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = BkColor.azure) }
                loaded == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(Icons.Filled.DirectionsBoat, "Impossibile caricare la flotta", message = loadError)
                }
                // A loaded but empty fleet shows guidance instead of the form.
                loaded.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BkEmptyState(Icons.Filled.DirectionsBoat, "Nessuna barca in flotta", message = "Aggiungi le barche dalla dashboard per vendere le private.")
                }
                else -> Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(horizontal = 18.dp)
                        .padding(top = 14.dp, bottom = 24.dp + systemBottomInset),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Barca + data
                    BkLabel("Barca")
                    // Picking a boat resets the format to null because formats belong to a boat.
                    // The effect then finds no matching format, so the net and client fields keep
                    // their old values until a new format is chosen.
                    loaded.forEach { boat ->
                        BoatPickRow(boat, selected = boat.boatId == selectedBoatId) {
                            setSelectedBoatId(boat.boatId); setSelectedFormat(null); setSubmitError(null)
                        }
                    }
                    // Changing the date, boat, format or guests clears any previous submit error.
                    BkDateField("Data", date) { setDate(it); setSubmitError(null) }

                    // Tipologia: sceglie il listino (solo se ha un prezzo)
                    if (selectedBoat != null) {
                        BkLabel("Tipologia")
                        selectedBoat.formats.forEach { f ->
                            FormatPickRow(f, selected = f.format == selectedFormat) {
                                // Formats with neither a client nor a net price are listed but
                                // ignore taps, so they can never become selectedFormat.
                                if (f.price != null || f.netPrice != null) { setSelectedFormat(f.format); setSubmitError(null) }
                            }
                        }
                    }

                    // Cliente e ospiti
                    BkLabel("Cliente")
                    // The name is required after trimming. Editing it does not clear submitError.
                    BkField("Nome") { ExtTextField(guestName, {
                        setGuestName(it)
                    }, "Nome e cognome") }
                    BkField("Telefono (facoltativo)") {
                        ExtTextField(guestPhone, { setGuestPhone(it) }, "+39 …", KeyboardType.Phone)
                    }
                    // With no boat selected the max passed is 0.
                    GuestsStepper(
                        guests = guests,
                        maxGuests = selectedBoat?.maxGuests ?: 0,
                        onChange = { setGuests(it); setSubmitError(null) }
                    )

                    // Broker / fornitore
                    BkLabel("Chi vende")
                    // This is null for a direct sale or when supplierId no longer matches a listed
                    // supplier.
                    val supplier = suppliers.firstOrNull { it.id == supplierId }
                    // The first option is always direct sale, marked selected while supplierId is
                    // null.
                    BkPickerField(
                        label = "Broker o fornitore",
                        selected = supplier?.name ?: "Diretto (vendo io)",
                        options = listOf(
                            BkPickerOption("Diretto (vendo io)", supplierId == null) { setSupplierId(null) }
                        ) + suppliers.map { s -> BkPickerOption(s.name, s.id == supplierId) { setSupplierId(s.id) } },
                    )
                    Text(
                        if (supplierId == null) "Vendita diretta: il cliente paga te."
                        else "Il broker vende al suo prezzo; a te spetta il netto. Avere dal broker = netto meno quanto incassi a bordo.",
                        style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    )

                    // Preventivo: netto e cliente precompilati dal listino, cambiabili per questo servizio
                    BkLabel("Preventivo")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        BkField("Netto a te", Modifier.weight(1f)) {
                            // Typing in either price field sets its edited flag, which stops the
                            // list-filling effect from replacing the value.
                            ExtTextField(netText, {
                                setNetText(it); setNetEdited(true)
                            }, "dal listino", KeyboardType.Decimal)
                        }
                        BkField("Al cliente", Modifier.weight(1f)) {
                            ExtTextField(clientText, {
                                setClientText(it); setClientEdited(true)
                            }, "dal listino", KeyboardType.Decimal)
                        }
                    }
                    // Leaving this blank makes balanceValue null, which the summary treats as the
                    // whole net collected aboard.
                    BkField("Da incassare a bordo") {
                        ExtTextField(balanceText, {
                            setBalanceText(it)
                        }, "vuoto = tutto il netto a bordo", KeyboardType.Decimal)
                    }
                    // Riquadro: cosa incassi a bordo e cosa arriva dal broker.
                    val summary = buildString {
                        // Worked example: net 500, client 600, aboard 200 with a supplier gives a
                        // margin of 100, then 200 aboard and the remaining 300 from the broker.
                        // For a direct sale the same 300 is described as already received.
                        if (netValue == null) append("Il listino propone i numeri; cambiali per questo servizio se serve.")
                        else {
                            append("Netto ${euro(netValue)}.")
                            // The margin is shown only when the client price is strictly above the
                            // net.
                            if (clientValue != null && clientValue > netValue) append(" Margine di chi vende ${euro(clientValue - netValue)}.")
                            // An aboard amount equal to or above the net is reported as the full
                            // net aboard, with no remainder.
                            val aboard = balanceValue ?: netValue
                            append(if (aboard >= netValue) " Tutto il netto a bordo." else " A bordo ${euro(aboard)}, il resto ${euro(netValue - aboard)} ${if (supplierId == null) "già ricevuto" else "dal broker"}.")
                        }
                    }
                    Text(summary, style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))

                    // Itinerario
                    BkLabel("Itinerario")
                    BkField("Parte da quello di base della barca") {
                        ExtTextField(itinerary, {
                            setItinerary(it); setItineraryEdited(true)
                        }, "Es. Capri: Faraglioni, Grotta Verde · Nerano: pranzo in baia", singleLine = false)
                    }

                    // Besides being disabled, the button is dimmed to 0.6 alpha whenever canSubmit
                    // is false, and it shows busy while isSubmitting.
                    BkPrimaryButton(
                        "Blocca la barca",
                        loading = isSubmitting,
                        enabled = canSubmit,
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .alpha(if (canSubmit) 1f else 0.6f),
                        onClick = {
                            NewCharterScreenSubmit(api, selectedBoat, selectedFormat, netValue, clientValue, scope, onBack, onCreated, date, supplierId, guests, guestName, guestPhone, itinerary, balanceValue, setSubmitError, setSubmitting, setToast, setSaveWarning)
                        }
                    )
                    // The last submit error appears under the button until one of the clearing
                    // edits or a new submission replaces it.
                    submitError?.let {
                        Text(it, style = TextStyle(color = BkColor.danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold))
                    }
                }
            }
        }
        // Dismissing the toast clears it. It is offset above the navigation bar inset.
        BkToast(toast, { setToast(null) }, Modifier.align(Alignment.BottomCenter).padding(bottom = systemBottomInset + 18.dp))
        }
    }

// The selectable boat row shown in the boat picker. It draws the thumbnail or placeholder,
// the name, the guest count and a check mark when the boat is selected.
@Composable
private fun BoatPickRow(
    boat: FleetBoat,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // One shape feeds clip, background and border so their rounded corners line up; clipping first
    // also keeps the press area and children inside the corners.
    val shape = RoundedCornerShape(BkRadius.tile)
    // Modifier order matters: the clickable sits before padding, so the 10dp inset is tappable
    // too, and the selected border is 1.5dp azure against 1dp line colour otherwise.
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
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both thumbnail branches use this shape and the same 56×38dp size, so row height and text
        // position stay the same with or without an image.
        val thumbShape = RoundedCornerShape(8.dp)
        if (boat.imageUrl != null) {
            // The boat vector is shown as placeholder while loading, over a card2 background; Crop
            // fills the fixed box without letterboxing.
            AsyncImage(
                model = boat.imageUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(width = 56.dp, height = 38.dp)
                    .clip(thumbShape)
                    .background(BkColor.card2, thumbShape),
                contentScale = ContentScale.Crop,
                placeholder = rememberVectorPainter(Icons.Filled.DirectionsBoat),
            )
        } else {
            // With no URL, a fieldBg box with a small faint boat icon stands in for the photo.
            Box(
                modifier = Modifier
                    .size(width = 56.dp, height = 38.dp)
                    .clip(thumbShape)
                    .background(BkColor.fieldBg, thumbShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.DirectionsBoat, null, modifier = Modifier.size(15.dp),
                    tint = BkColor.faint)
            }
        }
        // Weight 1 gives the text column all width left after the thumbnail and check, which lets
        // a long name ellipsize instead of pushing the check out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                boat.name,
                style = TextStyle(
                    color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Guest count is shown with a fixed suffix, for example maxGuests 8 gives "8 posti".
            Text(
                "${boat.maxGuests} posti",
                style = TextStyle(
                    color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // Unselected rows add no trailing icon, so their text column gets the extra width.
        if (selected) {
            Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp),
                tint = BkColor.azure)
        }
    }
}

/** Guest stepper: [count (max N)] − + on a bordered field. Plus capped to maxGuests when it is positive. */
@Composable
private fun GuestsStepper(guests: Int, maxGuests: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.fieldBg, RoundedCornerShape(BkRadius.field))
            .border(1.dp, BkColor.line, RoundedCornerShape(BkRadius.field))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label column take all leftover width, which pushes both buttons to
        // the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            BkLabel("Passeggeri")
            // For example, guests 3 with maxGuests 6 shows "3 (max 6)", while a maxGuests of 0 or
            // below shows just "3".
            Text("$guests${if (maxGuests > 0) " (max $maxGuests)" else ""}",
                style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        }
        // enabled is false once guests reaches 1, so a press here asks for no less than zero
        // through this path only when guests is above 1.
        StepperButton(Icons.Filled.Remove, enabled = guests > 1) { onChange(guests - 1) }
        Spacer(Modifier.size(10.dp))
        // A maxGuests of 0 or below counts as no limit; with maxGuests 6, guests 5 can step to 6,
        // and at 6 enabled turns false.
        StepperButton(Icons.Filled.Add, enabled = maxGuests <= 0 || guests < maxGuests) { onChange(guests + 1) }
    }
}

/** Round stepper button; dimmed and not clickable when disabled. */
@Composable
private fun StepperButton(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // Clip comes before background and border, so both are drawn inside the circle. The click
    // modifier is added last through then, so a disabled button has none.
    Box(
        modifier = Modifier
            .size(30.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line2, CircleShape)
            .then(if (enabled) Modifier.bkNoRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The null content description leaves the icon unlabelled. The tint stays ink in both
        // states, so the dimmed look comes only from the 0.4 alpha.
        Icon(icon, null, Modifier.size(14.dp), tint = BkColor.ink)
    }
}

/** One priced format of the boat: label, time window, net and client price, a check when selected. */
@Composable
private fun FormatPickRow(format: BoatFormat, selected: Boolean, onSelect: () -> Unit) {
    val shape = RoundedCornerShape(BkRadius.tile)
    // A format with neither price can't be chosen, so it is dimmed.
    val priced = format.price != null || format.netPrice != null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (priced) 1f else 0.5f)
            .clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) BkColor.azure else BkColor.line, shape)
            .bkNoRippleClickable(onSelect)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(format.label, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold))
            val prices = if (!priced) "senza listino" else listOfNotNull(
                format.netPrice?.let { "netto ${euro(it)}" }, format.price?.let { "cliente ${euro(it)}" },
            ).joinToString(" · ")
            Text("${format.start}–${format.end} · $prices",
                style = TextStyle(color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold))
        }
        if (selected) Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp), tint = BkColor.azure)
    }
}

/**
 * Sends the charter through the API in a coroutine of [scope] and shows a confirmation toast. It then
 * either closes after a short pause or keeps a returned warning on screen until its dialog is
 * dismissed, which closes the screen.
 */
private fun NewCharterScreenSubmit(
    api: SkipperApi,
    selectedBoat: FleetBoat?,
    selectedFormat: String?,
    netValue: Double?,
    clientValue: Double?,
    scope: CoroutineScope,
    onBack: () -> Unit,
    onCreated: () -> Unit,
    date: String,
    supplierId: String?,
    guests: Int,
    guestName: String,
    guestPhone: String,
    itinerary: String,
    balanceValue: Double?,
    setSubmitError: (String?) -> Unit,
    setSubmitting: (Boolean) -> Unit,
    setToast: (BkToastData?) -> Unit,
    setSaveWarning: (String?) -> Unit,
) {
    // Nothing happens unless a boat, a format and a net price are all set; only then are the old
    // error and the submitting flag touched.
    val boat = selectedBoat ?: return
    val format = selectedFormat ?: return
    val net = netValue ?: return
    setSubmitError(null)
    setSubmitting(true)
    scope.launch {
        try {
            // Optional text fields are trimmed and sent as null when blank, while balance and
            // client amounts pass through as given, possibly null.
            val res = api.createExtService(
                mapOf(
                    "kind" to "charter",
                    "date" to date,
                    "fleetId" to boat.boatId,
                    "charterFormat" to format,
                    "supplierId" to supplierId,
                    "pax" to guests,
                    "guestName" to guestName.trim(),
                    "guestPhone" to guestPhone.trim().ifEmpty { null },
                    "price" to net,
                    "balanceAmount" to balanceValue,
                    "clientPrice" to clientValue,
                    "itinerary" to itinerary.trim().ifEmpty { null },
                ),
            )
            val s = res.service
            val warningAfter = res.warning
            val netLabel = euro(s.price)
            // The client part is appended only when the saved service carries a client price, and
            // a missing supplier name shows as "Diretto".
            val clientPart = s.clientPrice?.let { " · al cliente ${euro(it)}" } ?: ""
            val who = s.supplierName ?: "Diretto"
            setToast(BkToastData(
                message = "Barca bloccata · netto $netLabel$clientPart · $who",
                tone = BkChipTone.Ok,
            ))
            // onCreated runs before either closing path, so the caller learns of the creation even
            // when a warning keeps the screen open.
            onCreated()
            // The service was created but came back with a warning:
            // don't auto-close — let the user read the warning.
            if (warningAfter != null) setSaveWarning(warningAfter)
            else {
                // The 1.2 second pause gives the toast time to be seen before the screen closes.
                delay(1_200)
                onBack()
            }
        } catch (e: Exception) {
            // Any failure keeps the screen open and shows the exception message, or a fixed
            // fallback text when there is none.
            setSubmitError(e.message ?: "Creazione non riuscita.")
        } finally {
            // The flag is reset on success and on failure alike; on the success path this happens
            // only after the delay and onBack.
            setSubmitting(false)
        }
    }
}
