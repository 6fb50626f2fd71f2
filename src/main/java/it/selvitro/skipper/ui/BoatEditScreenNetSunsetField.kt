/*
 * Edits the sunset net price held in a shared BoatForm state, writing each keystroke back as a new
 * copy of the form.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

internal class BoatEditScreenNetSunsetField(private val form: MutableState<BoatForm>) {
    @Composable
    fun invoke() {
        val f by form
        // Built on the first composition and reused afterwards, since it needs nothing but the
        // form state this class already holds.
        val onChange = remember { { value: String -> form.value = form.value.copy(netSunset = value) } }
        CatalogTextField(
            value = f.netSunset,
            onValueChange = onChange,
            placeholder = "Es. 300",
            keyboardType = KeyboardType.Decimal,
        )
    }
}
