/*
 * Helpers for the listino editing section: handling the result of a catalog proposal, toggling
 * rows, editing net text, and the semantics and drawing for chips, the switch and a dashed border.
 * A proposal result goes through onProposeResult, which clears the proposing target and hands off
 * to proposed. proposed shows a toast, reloads the listino in a coroutine, and applies the new
 * catalog and the proposed entry to the shared form state in one updateForm call.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.data.ProposeResponse
import it.selvitro.skipper.data.SkipperApi
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accende la voce appena proposta e ricarica dal backend il listino aggiornato.
 */
private fun proposed(
    onToast: (BkToastData) -> Unit,
    scope: CoroutineScope,
    api: SkipperApi,
    boatId: String,
    form: MutableState<ListinoFormState>,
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
        updateForm(form) {
            it.updateCatalog(c.departures, c.destinations)
            it.insertProposed(res.id, name, isDeparture)
            if (isDeparture) it.showDeparture(res.id) else target.from?.let { f -> it.showDeparture(f.id) }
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
    state: MutableState<ListinoFormState>,
    res: ProposeResponse,
    name: String,
) {
    // The proposing target is cleared before the reload starts, not after it finishes.
    setProposing(proposing, null)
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

private fun onNetTextChange(update: ((ListinoFormState) -> Unit) -> Unit, key: ListinoCellKey, v: kotlin.String) =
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
