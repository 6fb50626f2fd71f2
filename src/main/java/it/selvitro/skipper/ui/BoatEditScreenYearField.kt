/*
 * Edits the year of a shared BoatForm as text, storing whatever string is typed.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

internal class BoatEditScreenYearField(private val form: MutableState<BoatForm>) {
    @Composable
    fun invoke() {
        val f by form
        // Copying the current form.value on each call keeps edits that the other field classes
        // made to the same state.
        val onChange = remember { { value: String -> form.value = form.value.copy(year = value) } }
        CatalogTextField(f.year, onChange, "Es. 2019", keyboardType = KeyboardType.Number)
    }
}
