/*
 * Renders the skipper's price-list form. It shows departure chips that toggle visibility, notices
 * for the skipper's own rejected departures, one card per visible departure, a sales notice, a
 * validation warning and a save button. The composable holds no state of its own. Every edit is
 * handed to update as a lambda over ListinoFormState, proposals go out through onPropose, and
 * saving goes through onSave. Validity comes only from s.canSave and save progress only from
 * isSaving.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.ui.components.bkNoRippleClickable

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
