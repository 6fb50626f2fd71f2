/*
 * Renders the "Incasso" block from three shared Compose states: the booking drives the amount line
 * and the status dots, and a button appears only while the balance is still open. The button does
 * not record anything itself; it only sets the confirm flag, and the saving flag switches it to a
 * disabled, loading state.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkLabel
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.skipper.data.DepartureBooking

/** Blocco "Incasso": stato, punti e bottone saldo. */
private class BkBookingSheetLambda4(
    private val booking: MutableState<DepartureBooking>,
    private val saving: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BkLabel("Incasso")
            // The collected flag picks both the wording passed to bkDueLine and the colour, which
            // turns ok once collected.
            Text(
                bkDueLine(booking.value.netDue, booking.value.isCollected()),
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (booking.value.isCollected()) BkColor.ok else BkColor.ink,
                ),
            )
            // Each pair maps a label to its dot colour: an unpaid deposit shows amber and an open
            // balance shows azure.
            SkStatusDots(
                listOf(
                    (if (booking.value.depositPaid) "Acconto pagato" else "Acconto non pagato") to
                        if (booking.value.depositPaid) BkColor.ok else BkColor.amber,
                    (if (booking.value.isCollected()) "Saldo incassato" else "Saldo da incassare") to
                        if (booking.value.isCollected()) BkColor.ok else BkColor.azure,
                ),
            )
            // A null netDue counts as 0.0, so a booking with nothing due shows no button.
            if (!booking.value.isCollected() && (booking.value.netDue ?: 0.0) > 0.0) {
                // remember keeps one click lambda across recompositions.
                BkPrimaryButton(
                    if (saving.value) "Registro…" else "Saldo incassato",
                    remember { { confirm.value = true } },
                    enabled = !saving.value,
                    loading = saving.value,
                    icon = Icons.Filled.Check,
                )
            }
        }
    }
}
