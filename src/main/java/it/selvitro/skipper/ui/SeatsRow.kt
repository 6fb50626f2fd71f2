/*
 * Shows a two-line label with the number of free seats beside a stepper that edits a guest count
 * held in state the caller owns. Each stepper change is written straight back to that
 * MutableIntState, so the caller reads the chosen count from the same object it passed in.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor

class SeatsRow(
    private val seatsFree: Int,
    private val guests: MutableIntState,
) {
    @Composable
    operator fun invoke() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                "Posti",
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                if (seatsFree == 1) "su 1 libero" else "su $seatsFree liberi",
                style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            )
        }
        SkStepper(
            value = guests.value,
            min = 1,
            max = kotlin.math.max(
                seatsFree,
                1
            ),
            onChange = { guests.value = it }
        )
    }
    }
}
