/*
 * Edits BoatForm.cabins through a text field; the number keyboard is only an input hint, so the
 * form keeps the raw String.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

internal class CabinsField(private val formDelegate: MutableState<BoatForm>) {
    @Composable
    operator fun invoke() {
        val form by formDelegate
        CatalogTextField(
            value = form.cabins,
            onValueChange = remember { { onCabinsChanged(formDelegate, it) } },
            placeholder = "Es. 0",
            keyboardType = KeyboardType.Number
        )
    }
    /**
     * Each call starts from the latest form and copies it, so edits made to other fields are kept.
     */
    private fun onCabinsChanged(formDelegate: MutableState<BoatForm>, v: String) {
        val state by formDelegate
        formDelegate.value = state.copy(cabins = v)
    }
}
