/*
 * Renders a boat's itineraries-and-prices section, which shows either an editable form, an error
 * panel with a retry button, or a spinner. State lives in remembered Compose holders, which
 * ListinoSectionLoad, ListinoSectionSave and ListinoSectionUpdate write into instead of returning
 * values. The load runs whenever boatId changes. Save, retry and the refreshes after a proposal
 * all run in the composition's coroutine scope. Setting a proposal target opens a sheet; its
 * result goes to onProposeResult, which closes the sheet, reloads the catalogue and shows the
 * proposed item as pending.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ProposeResponse
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.ui.components.bkNoRippleClickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import it.selvitro.core.design.BkChipTone
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import kotlin.math.min

@Composable
fun ListinoSection(api: SkipperApi, boatId: String, onToast: (BkToastData) -> Unit) {
    val scope = rememberCoroutineScope()
    // Form and load error are reset whenever the boat changes.
    val formState = remember(boatId) { mutableStateOf<ListinoFormState?>(null) }
    val form by formState
    val loadErrorState = remember(boatId) { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    // These two have no key, so unlike form and loadError they carry over when boatId changes.
    val isSavingState = remember { mutableStateOf(false) }
    val isSaving by isSavingState
    val proposingState = remember { mutableStateOf<ProposeCatalogTarget?>(null) }
    var proposing by proposingState

    // form?.hasEdits != true is also true when form is null, so the first load always runs.
    LaunchedEffect(boatId) {
        // Unsaved edits are kept instead of being overwritten by a reload.
        if (form?.hasEdits != true) ListinoSectionLoad(api, boatId, onToast, formState, loadErrorState)
    }

    CatalogSection(
        title = "Itinerari e prezzi",
        modifier = Modifier.testTag("listino-section"),
    ) {
        // Copying into a val enables the smart cast, and it means the save lambda sends the form
        // as it was in this composition.
        val current = form
        when {
            current != null -> ListinoContent(
                s = current,
                isSaving = isSaving,
                update = ListinoSectionUpdate(formState),
                onPropose = { proposing = it },
                // Saving reloads the form once the prices are stored.
                onSave = ListinoSectionSave(scope, formState, isSavingState, api, boatId, onToast, loadErrorState),
            )

            // This is checked after form, so an error is shown only while no form is loaded.
            loadError != null -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(BkColor.amberBg, RoundedCornerShape(13.dp))
                    .padding(11.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // loadError is a delegated var and cannot be smart cast, hence orEmpty.
                Text(loadError.orEmpty(), style = TextStyle(color = BkColor.amber, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
                BkGhostButton(
                    text = "Riprova",
                    onClick = { scope.launch { ListinoSectionLoad(api, boatId, onToast, formState, loadErrorState) } },
                    icon = Icons.Filled.Refresh,
                )
            }

            else -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The spinner appears only while both form and loadError are null.
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = BkColor.azure)
            }
        }
    }

    // The sheet's result closes it, reloads the catalogue and shows the proposed item as pending.
    proposing?.let { target ->
        ProposeCatalogSheet(
            api = api,
            target = target,
            onDismiss = { proposing = null },
            onDone = { response, name ->
                onProposeResult(target, proposingState, onToast, scope, api, boatId, formState, response, name)
            },
        )
    }
}

/*
 * Renders the skipper's price-list form. It shows departure chips that toggle visibility, notices
 * for the skipper's own rejected departures, one card per visible departure, a sales notice, a
 * validation warning and a save button. The composable holds no state of its own. Every edit is
 * handed to update as a lambda over ListinoFormState, proposals go out through onPropose, and
 * saving goes through onSave. Validity comes only from s.canSave and save progress only from
 * isSaving.
 */
/**
 * update takes a lambda that acts on the current form state, so the caller decides how and when
 * each edit is applied.
 */
@Composable
private fun ListinoContent(
    s: ListinoFormState,
    isSaving: Boolean,
    update: ((ListinoFormState) -> Unit) -> Unit,
    onPropose: (ProposeCatalogTarget) -> Unit,
    onSave: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        BkLabel("Da dove parti")

        // Filter chips for departures + dashed propose departure button
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A chip counts as on when its id is in visibleDepartures, and tapping it asks update
            // to toggle that same id.
            s.departureChips.forEach { dep ->
                val on = dep.id in s.visibleDepartures
                DepartureChip(dep, on) { update { it.toggleDeparture(dep.id) } }
            }
            // The propose chip always sits last in the flow row and opens a departure proposal.
            // Its 99.dp dashed-border radius keeps the border pill-shaped to match the CircleShape
            // clip.
            Text(
                text = "+ Proponi imbarco",
                modifier = Modifier
                    .testTag("listino-propose-departure")
                    .clip(CircleShape)
                    .background(BkColor.azure.copy(alpha = 0.08f), CircleShape)
                    .dashedBorder(BkColor.azure.copy(alpha = 0.45f), 99.dp)
                    .bkNoRippleClickable { onPropose(ProposeCatalogTarget(ProposeCatalogTarget.Kind.Departure)) }
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }

        // Rejected departures proposed by this skipper, in red
        s.departureChips.filter { it.isRejected && it.mine }.forEach { dep ->
            val reason = dep.rejectionReason
            // Only chips that are both rejected and mine reach here. A reason such as "chiuso"
            // gives "<name> non approvato: chiuso", and with no reason the text ends with a
            // period.
            val suffix = if (reason != null) ": $reason" else "."
            Text(
                text = "${dep.name} non approvato$suffix",
                style = TextStyle(
                    color = BkColor.danger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }

        // Itinerary cards
        if (s.visibleDepartureItems.isNotEmpty()) {
            BkLabel("Itinerari · prezzi netti €", modifier = Modifier.padding(top = 4.dp))
            // Each card receives the whole state plus update and onPropose, so it can edit its own
            // rows and propose destinations itself.
            s.visibleDepartureItems.forEach { dep -> DepartureCard(dep, s, update, onPropose) }
        } else {
            // This hint replaces the itinerary header and cards whenever no departure is visible.
            Text(
                text = "Accendi i porti da cui parti: per ognuno scegli le destinazioni e metti il tuo netto.",
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }

        // Warnings & Saving
        Text(
            text = "Acceso + prezzo = in vendita subito su harborline.example. " +
                "Il prezzo al cliente lo calcola Harborline sul tuo netto. " +
                "Imbarchi e destinazioni nuovi vanno online dopo l'approvazione.",
            style = TextStyle(
                color = BkColor.faint,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        // The warning depends only on canSave, so it stays visible even while a save is running.
        if (!s.canSave) {
            Text(
                text = "Controlla i campi in rosso: una riga accesa vuole un prezzo, e il prezzo solo cifre.",
                modifier = Modifier.testTag("listino-invalid"),
                style = TextStyle(
                    color = BkColor.danger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }

        // The button is disabled while saving even when the form is valid. Its alpha follows only
        // canSave, so a valid form stays fully opaque and shows the loading state instead of
        // dimming.
        val saveEnabled = s.canSave && !isSaving
        BkPrimaryButton(
            text = "Salva",
            onClick = onSave,
            modifier = Modifier.testTag("listino-save").alpha(if (s.canSave) 1f else 0.5f),
            loading = isSaving,
            enabled = saveEnabled,
        )
    }
}

/*
 * Draws one pill-shaped chip for a catalog departure, choosing its label suffix, colours, border
 * width and tap handling from the item's approval state and the `on` selection flag. Approval
 * state decides the colours first, and selection only changes the fill when the item is approved.
 * Otherwise selection shows as a thicker border and a check icon. Rejected chips are drawn but
 * ignore taps.
 */
@Composable
private fun DepartureChip(dep: CatalogItem, on: Boolean, onClick: () -> Unit) {
    // Stati distinti:
    //   • in approvazione (pending): giallo, "in approvazione", tappabile.
    //   • approvato + selezionato: pieno BLU (accento standard).
    //   • approvato + non selezionato: grigio neutro.
    //   • rifiutato: rosso, etichetta col rifiuto, NON tappabile.
    val status = when {
        // Pending is tested before rejected, so an item reporting both gets the pending suffix;
        // for example a pending "Alba" reads "Alba · in approvazione".
        dep.isPending -> " · in approvazione"
        dep.isRejected -> " · non approvato"
        else -> ""
    }
    val label = dep.name + status

    val bg: Color
    val fg: Color
    val stroke: Color
    when {
        // A selected pending or rejected chip falls through to its status colours, so blue fill
        // always means selected and approved.
        on && dep.isApproved -> { bg = BkColor.azure2; fg = Color.White; stroke = BkColor.azure2 }
        dep.isPending -> {
            bg = SkipperColor.pendingBg
            fg = SkipperColor.pendingInk
            stroke = SkipperColor.pendingLine
        }
        // The rejected chip keeps the neutral outline; only its fill and text turn red.
        dep.isRejected -> { bg = BkColor.dangerBg; fg = BkColor.danger; stroke = BkColor.line2 }
        else -> { bg = BkColor.card; fg = BkColor.muted; stroke = BkColor.line2 }
    }

    val base = Modifier
        .testTag("listino-chip-" + dep.slug)
        .semantics { selected = on }
    val shape = CircleShape
    val sized = base
        .clip(shape)
        .background(bg, shape)
    // Bordo più spesso quando la chip è selezionata ma non approvata.
    val withBorder = sized.border(if (on && !dep.isApproved) 1.5.dp else 1.dp, stroke, shape)
    // La chip rifiutata non risponde al tap.
    val interactive = withBorder.then(if (dep.isRejected) Modifier else Modifier.bkNoRippleClickable(onClick))

    Row(
        modifier = interactive.padding(horizontal = 11.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mirrors the thicker-border condition, giving non-approved selected chips a second
        // visible mark, tinted to match the text.
        if (on && !dep.isApproved) {
            Icon(Icons.Filled.Check, null, modifier = Modifier.size(12.dp), tint = fg)
        }
        Text(
            label,
            style = TextStyle(color = fg, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/*
 * Renders one departure of the price list as a card whose display state lives in a shared
 * ListinoFormState. The card reads that state to pick its header label and whether its body is
 * open, and makes every change through update, which receives a block that mutates the state.
 * Opening adds the departure id to expanded; the open body then shows every row in
 * s.destinationRows for this departure, a fixed sunset price row, and a propose action that passes
 * the departure to onPropose. All test tags are built from the departure slug.
 */
// One departure as a card: a header row with the name and the on-sale status,
// then either the destination rows with a price row and a propose action,
// or a tap-to-expand line.
@Composable
private fun DepartureCard(
    dep: CatalogItem,
    s: ListinoFormState,
    update: ((ListinoFormState) -> Unit) -> Unit,
    onPropose: (ProposeCatalogTarget) -> Unit,
) {
    // Count shown in the header; when it is zero the label switches to the "none on sale" text.
    val onSale = s.onSale(dep.id)
    // Open state is held in the shared form state, so the card keeps no local remember state and
    // redraws whenever update changes expanded.
    val isOpen = s.expanded.contains(dep.id)

    val shape = RoundedCornerShape(16.dp)

    // clip comes before background so that children, such as the header's screen2 fill, are cut to
    // the rounded corners.
    Column(
        modifier =
            Modifier
                .testTag("listino-card-" + dep.slug)
                .fillMaxWidth()
                .clip(shape)
                .background(BkColor.card, shape)
                .border(1.dp, BkColor.line, shape),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(BkColor.screen2)
                    .padding(horizontal = 13.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = dep.name,
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // The pending check wins over the count: a pending departure with onSale 3 still shows
            // "in approvazione" in amber, while a non-pending one with 0 shows the faint "nessuno
            // in vendita" and with 3 shows "3 in vendita" in BkColor.ok.
            val countLabel: Pair<String, Color> =
                when {
                    dep.isPending -> "in approvazione" to BkColor.amber
                    onSale == 0 -> "nessuno in vendita" to BkColor.faint
                    else -> "$onSale in vendita" to BkColor.ok
                }
            Text(
                text = countLabel.first,
                modifier = Modifier.testTag("listino-onsale-" + dep.slug),
                style = TextStyle(
                    color = countLabel.second,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)

        // Nothing in this card removes the id from expanded, so once opened the card stays open
        // here.
        if (isOpen) {
            // The same destination list is drawn under every open departure, each row followed by
            // a faint divider.
            s.destinationRows.forEach { dst ->
                DestinationRow(dep, dst, s, update)
                HorizontalDivider(
                    thickness = 1.dp,
                    color = BkColor.line.copy(alpha = 0.08f),
                )
            }
            // The sunset row is keyed by the departure id with null as the second part, and its
            // rowId suffix keeps its tags apart from the destination rows.
            PriceRow(
                row = ListinoRowKey(dep.id, null),
                title = "Tramonto / aperitivo \u00b7 2 h",
                subtitle = null,
                labels = listOf("PREZZO"),
                s = s,
                update = update,
                rowId = dep.slug + "-sunset",
            )

            HorizontalDivider(
                thickness = 1.dp,
                color = BkColor.line.copy(alpha = 0.08f),
            )
            Text(
                text = "+ Proponi destinazione",
                modifier =
                    Modifier
                        .testTag("listino-propose-destination-" + dep.slug)
                        .fillMaxWidth()
                        .bkNoRippleClickable {
                            // Passes the whole departure with the Destination kind, so the
                            // receiver knows both what to propose and where.
                            onPropose(
                                ProposeCatalogTarget(
                                    ProposeCatalogTarget.Kind.Destination,
                                    dep,
                                ),
                            )
                        }
                        .padding(horizontal = 13.dp, vertical = 11.dp),
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        } else {
            // Tapping adds this departure's id to expanded through update, which switches the card
            // to the open branch above.
            Text(
                text = "Tocca per scegliere gli itinerari da ${dep.name} ›",
                modifier =
                    Modifier
                        .testTag("listino-expand-" + dep.slug)
                        .fillMaxWidth()
                        .bkNoRippleClickable { update { expandDeparture(dep, it) } }
                        .padding(horizontal = 13.dp, vertical = 11.dp),
                style = TextStyle(
                    color = BkColor.faint,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
    }
}

/*
 * Shows one destination under a departure as either a read-only rejection notice or an editable
 * price row that shares the form state and update callback passed in.
 */
// One destination line: a struck-through name and rejection note when the destination
// is rejected, otherwise a price row.
@Composable
private fun DestinationRow(
    dep: CatalogItem,
    dst: CatalogItem,
    s: ListinoFormState,
    update: ((ListinoFormState) -> Unit) -> Unit,
) {
    // Rejection is checked first, so a rejected destination never gets a PriceRow and shows no
    // price inputs, even if it is also pending.
    if (dst.isRejected) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(dst.name, style = TextStyle(BkColor.faint, 12.5.sp, FontWeight.Medium, textDecoration = TextDecoration.LineThrough))
            // A null rejectionReason leaves just "Non approvata"; a reason "x" yields "Non
            // approvata: x".
            Text(
                "Non approvata" + (dst.rejectionReason?.let { ": $it" } ?: ""),
                style = TextStyle(BkColor.danger, 11.sp, FontWeight.SemiBold),
            )
        }
    } else {
        // Keying by both departure and destination ids keeps a destination's prices separate per
        // departure; rowId joins slugs, so departure "a" and destination "b" give "a-b".
        PriceRow(
            row = ListinoRowKey(dep.id, dst.id),
            title = dst.name,
            subtitle = if (dst.isPending) "in approvazione" else null,
            labels = listOf("GIORNO", "MEZZA"),
            rowId = "${dep.slug}-${dst.slug}",
            s = s,
            update = update,
        )
    }
}

/*
 * Draws one editable price row from a ListinoFormState and sends every edit back through update as
 * a function from old state to new state, so the caller decides how the change is applied. The
 * row's on flag drives the switch, the title's colour and weight, and which transform a toggle
 * click sends. Test tags built from rowId and duration let tests find each row, toggle and field.
 */
/**
 * A single price row: toggle · title (+ optional amber subtitle) · one
 * net-value field per duration.
 */
@Composable
private fun PriceRow(
    row: ListinoRowKey,
    title: String,
    subtitle: String?,
    labels: List<String>,
    rowId: String,
    s: ListinoFormState,
    update: ((ListinoFormState) -> Unit) -> Unit,
) {
    // Read once per composition; the toggle lambda captures this value, so a click sends rowOff
    // when the row was shown on and rowOn when it was shown off.
    val on = s.isRowOn(row)
    Row(
        modifier = Modifier
            .testTag("listino-row-$rowId")
            .fillMaxWidth()
            .padding(start = 7.dp, top = 9.dp, end = 13.dp, bottom = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ListinoSwitch(
            isOn = on,
            modifier = Modifier.testTag("listino-toggle-$rowId"),
            onClick = { update { toggleRow(row, on, it) } },
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = title,
                maxLines = 2,
                style = TextStyle(
                    color = if (on) BkColor.ink else BkColor.faint,
                    fontSize = 12.5.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                ),
            )
            // A null subtitle adds nothing, so the title alone fills the column.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = TextStyle(
                        color = BkColor.amber,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // zip stops at the shorter list, so with three durations and two labels only two
            // fields are drawn and the third duration gets none.
            for ((duration, label) in row.durations.zip(labels)) {
                // One key per row and duration is used to read the text, read the invalid flag and
                // write edits, which keeps all three on the same cell.
                val key = ListinoCellKey(row, duration)
                ListinoNetField(
                    label = label,
                    text = s.netText(key),
                    invalid = s.isFieldInvalid(key),
                    onTextChange = { v -> onNetTextChange(update, key, v) },
                    modifier = Modifier.testTag("listino-net-$rowId-$duration"),
                )
            }
        }
    }
}

/*
 * Draws a small on/off switch: a pill-shaped track colored by isOn, with a white round knob that
 * slides between its ends. The caller owns the state, since a tap only calls onClick and the knob
 * moves once a new isOn arrives.
 */
@Composable
private fun ListinoSwitch(
    isOn: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Knob travel is derived from the track: 34dp minus 2dp padding per side leaves 30dp, and 30
    // minus the 16dp knob gives 14dp, so the knob sits flush at either end.
    val knob by animateDpAsState(if (isOn) 14.dp else 0.dp, label = "listino-switch")
    // The 40x36dp outer box is larger than the visible 34x20dp track, widening the tap area.
    Box(
        modifier = modifier
            .size(40.dp, 36.dp)
            .semantics(mergeDescendants = false) {
                // Gives accessibility services a switch role and its on/off state.
                role = Role.Switch
                toggleableState = ToggleableState(isOn)
            }
            .bkNoRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp, 20.dp)
                .clip(CircleShape)
                .background(
                    if (isOn) BkColor.azure2 else SkipperColor.switchOff,
                    CircleShape,
                )
                .padding(2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .offset(x = knob)
                    .size(16.dp)
                    .shadow(1.dp, CircleShape)
                    .background(Color.White, CircleShape),
            )
        }
    }
}

/*
 * Draws a compact labelled box for typing a decimal net value, with a small caption above a
 * single-line right-aligned text field. The caller owns the text and the validity flag, and this
 * code only reflects them. Every edit goes back through onTextChange, and the outline shows one of
 * three states: invalid, empty or filled.
 */
/**
 * The field keeps no state of its own, so text must be updated by the caller from onTextChange or
 * typing will not show. Raw input is passed through unfiltered; the decimal keyboard does not stop
 * other characters, so invalid is how the caller marks bad entries.
 */
@Composable
private fun ListinoNetField(
    label: String,
    text: String,
    invalid: Boolean,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(9.dp)
    val textStyle = TextStyle(
        color = BkColor.ink,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
    )
    // The invalid case is checked first, so an empty field flagged invalid gets the danger border
    // rather than the dashed one.
    val borderModifier = when {
        invalid -> Modifier.border(1.5.dp, BkColor.danger, shape)
        text.isEmpty() -> Modifier.dashedBorder(BkColor.line2, 9.dp, dashLength = 3.dp, gapLength = 2.dp)
        else -> Modifier.border(1.dp, BkColor.line2, shape)
    }
    // The caller's modifier comes first, then the fixed 60 by 38 dp size. Clipping and background
    // use the same 9 dp shape as the border. Padding comes last so it insets the content inside
    // the outline.
    Column(
        modifier = modifier
            .size(width = 60.dp, height = 38.dp)
            .clip(shape)
            .background(BkColor.card, shape)
            .then(borderModifier)
            .padding(horizontal = 6.dp, vertical = 4.dp),
    ) {
        Text(
            text = label,
            style = TextStyle(
                color = BkColor.faint,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            ),
        )
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Decimal),
            cursorBrush = SolidColor(BkColor.azure),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // Placeholder shown while the field is empty
                    if (text.isEmpty()) {
                        Text(
                            text = "—",
                            style = textStyle.copy(color = BkColor.faint),
                        )
                    }
                    innerTextField()
                }
            },
        )
    }
}

/*
 * Draws a dashed rounded border for Compose content, and keeps a listino form's state in Compose
 * `MutableState` holders. Small read and write helpers wrap each holder's value. Loading puts a
 * fresh form from `SkipperApi` into the form holder, carrying over the old form's layout. Saving
 * runs in a coroutine: it sends the cells, shows a toast with the count, then reloads through the
 * same load path. A saving flag blocks overlapping saves and is cleared when the coroutine ends.
 */
/** Draws a dashed rounded-rectangle border behind the content. */
fun Modifier.dashedBorder(
    color: Color,
    cornerRadius: Dp,
    strokeWidth: Dp = 1.dp,
    dashLength: Dp = 4.dp,
    gapLength: Dp = 3.dp,
): Modifier =
    drawBehind {
        // Example: 1.dp at density 2 gives strokePx 2, so halfStroke is 1px and the rect is inset
        // 1px on every side.
        val strokePx = strokeWidth.toPx()
        val halfStroke = strokePx / 2f
        val radiusPx = cornerRadius.toPx()
        // Inset so the dashed border is fully drawn inside the bounds.
        val rect = Rect(
            left = halfStroke,
            top = halfStroke,
            right = size.width - halfStroke,
            bottom = size.height - halfStroke,
        )
        // The intervals alternate dash and gap lengths, and phase 0 starts the path with a full
        // dash.
        drawRoundRect(
            color = color,
            topLeft = Offset(rect.left, rect.top),
            size = Size(rect.width, rect.height),
            cornerRadius = CornerRadius(radiusPx, radiusPx),
            style = Stroke(
                width = strokePx,
                pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(dashLength.toPx(), gapLength.toPx()),
                    phase = 0f,
                ),
            ),
        )
    }

/**
 * Each helper touches only the holder's `.value`, so composables reading that holder recompose
 * after a write.
 */
private fun readForm(stateDelegate: MutableState<ListinoFormState?>): ListinoFormState? =
    stateDelegate.value

private fun writeForm(stateDelegate: MutableState<ListinoFormState?>, state: ListinoFormState?) {
    stateDelegate.value = state
}

private fun readLoadError(loadErrorDelegate: MutableState<String?>): String? =
    loadErrorDelegate.value

private fun writeLoadError(loadErrorDelegate: MutableState<String?>, error: String?) {
    loadErrorDelegate.value = error
}

private fun readSaving(isSavingDelegate: MutableState<Boolean>): Boolean =
    isSavingDelegate.value

private fun writeSaving(isSavingDelegate: MutableState<Boolean>, saving: Boolean) {
    isSavingDelegate.value = saving
}

private fun readProposing(proposingDelegate: MutableState<ProposeCatalogTarget?>): ProposeCatalogTarget? =
    proposingDelegate.value

private fun writeProposing(
    proposingDelegate: MutableState<ProposeCatalogTarget?>,
    target: ProposeCatalogTarget?,
) {
    proposingDelegate.value = target
}

/** Applies [update] to a copy of the current form and stores the copy; does nothing without a form. */
internal fun updateListinoForm(
    stateDelegate: MutableState<ListinoFormState?>,
    update: ListinoFormState.() -> Unit,
) {
    val current = readForm(stateDelegate) ?: return
    // If `copy()` yields null, nothing is written and the form is unchanged.
    val next = current.copy() ?: return
    update(next)
    // A new instance is stored instead of mutating `current`, so the holder gets a different
    // value. Changing fields of the stored object would not by itself write to the state.
    writeForm(stateDelegate, next)
}

/** Loads the listino and, when a form is already shown, keeps its layout across the refresh. */
internal suspend fun loadListinoSection(
    api: SkipperApi,
    boatId: String,
    onToast: (BkToastData) -> Unit,
    stateDelegate: MutableState<ListinoFormState?>,
    loadErrorDelegate: MutableState<String?>,
) {
    try {
        val loaded = api.listino(boatId)
        val next = ListinoFormState(loaded)
        val current = readForm(stateDelegate)
        // Layout is carried over only when a form was already present; the first load uses the
        // fresh form as is.
        if (current != null) next.keepLayout(current)
        writeForm(stateDelegate, next)
        // The error is cleared only after a successful load, so an earlier failure message stays
        // until data arrives.
        writeLoadError(loadErrorDelegate, null)
    } catch (e: Exception) {
        // Example: a failure on the first load shows an inline error and no form. A failure while
        // a form is shown keeps the old form and raises a danger toast.
        if (readForm(stateDelegate) == null) {
            writeLoadError(loadErrorDelegate, e.message ?: "Impossibile caricare il listino.")
        } else {
            onToast(BkToastData(e.message ?: "Impossibile ricaricare il listino.", BkChipTone.Danger))
        }
    }
}

/**
 * Saves the listino, reports how many prices are on sale and then reloads it.
 * Does nothing while a save is running or when the form can't be saved.
 */
internal fun saveListinoSection(
    scope: CoroutineScope,
    stateDelegate: MutableState<ListinoFormState?>,
    isSavingDelegate: MutableState<Boolean>,
    api: SkipperApi,
    boatId: String,
    onToast: (BkToastData) -> Unit,
    loadErrorDelegate: MutableState<String?>,
) {
    val form = readForm(stateDelegate) ?: return
    if (!form.canSave || readSaving(isSavingDelegate)) return
    // The flag is set before `launch`, so a second call made before the coroutine starts stops at
    // the check above.
    writeSaving(isSavingDelegate, true)
    scope.launch {
        try {
            val saved = api.saveListino(boatId, form.cellsToSend())
            // Example: 1 gives "prezzo", while 0 or 2 give "prezzi".
            val noun = if (saved == 1) "prezzo" else "prezzi"
            onToast(BkToastData("Salvato: $saved $noun in vendita.", BkChipTone.Ok))
            // `loadListinoSection` catches its own exceptions, so a failed reload reports through
            // its toast. The save-failure toast is not shown, and the saving flag stays true until
            // the reload finishes.
            loadListinoSection(api, boatId, onToast, stateDelegate, loadErrorDelegate)
        } catch (e: Exception) {
            onToast(BkToastData(e.message ?: "Salvataggio non riuscito.", BkChipTone.Danger))
        } finally {
            writeSaving(isSavingDelegate, false)
        }
    }
}

/*
 * Helpers for the listino editing section: handling the result of a catalog proposal, toggling
 * rows, editing net text, and the semantics and drawing for chips, the switch and a dashed border.
 * A proposal result goes through onProposeResult, which clears the proposing target and hands off
 * to proposed. proposed shows a toast, reloads the listino in a coroutine, and applies the new
 * catalog and the proposed entry to the shared form state in one updateListinoForm call.
 */
/**
 * Accende la voce appena proposta e ricarica dal backend il listino aggiornato.
 */
private fun proposed(
    onToast: (BkToastData) -> Unit,
    scope: CoroutineScope,
    api: SkipperApi,
    boatId: String,
    form: MutableState<ListinoFormState?>,
    res: ProposeResponse,
    name: String,
    target: ProposeCatalogTarget,
) {
    val isDeparture = target.kind == ProposeCatalogTarget.Kind.Departure
    // Any status other than "approved" gives the pending message. An approved status means the
    // entry already exists, and the text then depends on whether the target is a departure.
    val text = when {
        res.status != "approved" -> "Proposta inviata: la controlliamo noi e ti avvisiamo."
        isDeparture -> "Questo imbarco esiste già: l'abbiamo acceso per te."
        else -> "Questa destinazione esiste già: la trovi nell'elenco."
    }
    onToast(BkToastData(text, BkChipTone.Ok))
    // The reload runs after the toast. On failure it shows the exception message, or a fallback,
    // and returns without touching the form.
    scope.launch {
        val c = try {
            api.listino(boatId)
        } catch (e: Exception) {
            onToast(BkToastData(e.message ?: "Impossibile ricaricare il listino.", BkChipTone.Danger))
            return@launch
        }
        // Order matters: the catalog is replaced first so the inserted entry and the shown
        // departure refer to the fresh data. For a destination, the departure shown is target.from
        // when present, otherwise none.
        updateListinoForm(form) {
            updateCatalog(c.departures, c.destinations)
            insertProposed(res.id, name, isDeparture)
            if (isDeparture) showDeparture(res.id) else target.from?.let { f -> showDeparture(f.id) }
        }
    }
}

private fun onProposeResult(
    target: ProposeCatalogTarget,
    proposing: MutableState<ProposeCatalogTarget?>,
    onToast: (BkToastData) -> Unit,
    scope: CoroutineScope,
    api: SkipperApi,
    boatId: String,
    state: MutableState<ListinoFormState?>,
    res: ProposeResponse,
    name: String,
) {
    // The proposing target is cleared before the reload starts, not after it finishes.
    writeProposing(proposing, null)
    proposed(onToast, scope, api, boatId, state, res, name, target)
}

private fun expandDeparture(dep: CatalogItem, form: ListinoFormState) {
    form.expand(dep.id)
}

private fun departureChipSemantics(on: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.stateDescription = if (on) "acceso" else "spento"
}

private fun toggleRow(
    row: ListinoRowKey,
    on: Boolean,
    form: ListinoFormState,
) {
    // Stores the opposite of the current state, so passing on = true turns the row off.
    form.setRow(row, !on)
}

private fun onNetTextChange(update: ((ListinoFormState) -> Unit) -> Unit, key: ListinoCellKey, v: String) =
    update { it.setNetText(v, key) }

/**
 * Returns the raw Dp number as a Float, with no conversion to pixels.
 */
private fun switchKnobOffset(knob: State<Dp>): Float = knob.value.value

private fun switchSemantics(isOn: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Attiva"
    semantics.stateDescription = if (isOn) "acceso" else "spento"
}

private fun dashedBorderDraw(
    width: Dp,
    radius: Dp,
    color: Color,
    dash: Dp,
    gap: Dp,
    drawScope: DrawScope
) {
    val stroke = drawScope.run { width.toPx() }
    // The radius is clamped to half the shorter side. For a 100×30 px area and a 24 px radius, r =
    // min(24, 15) = 15.
    val r = min(drawScope.run { radius.toPx() }, drawScope.size.minDimension / 2f)
    // Inset by half the stroke so the dashed outline stays within the bounds.
    drawScope.drawRoundRect(
        color = color,
        topLeft = Offset(stroke / 2, stroke / 2),
        size = Size(drawScope.size.width - stroke, drawScope.size.height - stroke),
        cornerRadius = CornerRadius(r, r),
        style = Stroke(
            width = stroke,
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(drawScope.run { dash.toPx() }, drawScope.run { gap.toPx() }),
            ),
        ),
    )
}
