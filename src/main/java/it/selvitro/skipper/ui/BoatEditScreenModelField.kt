/*
 * Shows the boat model as an editable text field backed by a shared BoatForm state, storing each
 * edit's string unchanged.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

internal class BoatEditScreenModelField(private val form: MutableState<BoatForm>) {
    @Composable
    fun invoke() {
        // Reading through the delegate redraws this field whenever form is replaced.
        val f by form
        // The callback is remembered and reads the current form when it fires
        val onChange = remember { { value: String -> form.value = form.value.copy(model = value) } }
        CatalogTextField(f.model, onChange, "Es. Apreamare")
    }
}
