/*
 * Edits the full-day net price of a shared BoatForm through a decimal keyboard. The text is stored
 * exactly as typed, and no number is parsed here.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

internal class BoatEditScreenNetFullDayField(private val form: MutableState<BoatForm>) {
    @Composable
    fun invoke() {
        val f by form
        // Remembered once, so each recomposition passes the same lambda, which replaces form with
        // a copy that changes only netFullDay.
        val onChange = remember { { value: String -> form.value = form.value.copy(netFullDay = value) } }
        CatalogTextField(
            value = f.netFullDay,
            onValueChange = onChange,
            placeholder = "Es. 700",
            keyboardType = KeyboardType.Decimal,
        )
    }
}
