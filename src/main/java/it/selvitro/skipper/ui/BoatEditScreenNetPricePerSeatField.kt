/*
 * Edits the net price per seat held in a shared BoatForm state, reading the current value and
 * writing each change back as a new copy.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

internal class BoatEditScreenNetPricePerSeatField(private val form: MutableState<BoatForm>) {
    @Composable
    fun invoke() {
        val f by form
        val onChange = remember { { value: String -> form.value = form.value.copy(netPricePerSeat = value) } }
        // The decimal keyboard only shapes input, so netPricePerSeat can still hold an empty or
        // non-numeric string.
        CatalogTextField(
            value = f.netPricePerSeat,
            onValueChange = onChange,
            placeholder = "Es. 45",
            keyboardType = KeyboardType.Decimal,
        )
    }
}
