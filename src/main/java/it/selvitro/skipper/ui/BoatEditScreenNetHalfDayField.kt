/*
 * Edits the half-day net price held in a shared BoatForm state, writing each keystroke back as a
 * new copy of the form.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

internal class BoatEditScreenNetHalfDayField(private val form: MutableState<BoatForm>) {
    @Composable
    fun invoke() {
        val f by form
        val onChange = remember { { value: String -> form.value = form.value.copy(netHalfDay = value) } }
        // Every change becomes the new netHalfDay unvalidated, so clearing the field stores an
        // empty string and the decimal keyboard alone limits input.
        CatalogTextField(
            value = f.netHalfDay,
            onValueChange = onChange,
            placeholder = "Es. 400",
            keyboardType = KeyboardType.Decimal,
        )
    }
}
