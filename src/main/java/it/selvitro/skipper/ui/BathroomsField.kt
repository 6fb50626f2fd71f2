/*
 * Edits BoatForm.bathrooms, storing the text exactly as typed in the MutableState<BoatForm> given
 * at construction.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

internal class BathroomsField(private val formDelegate: MutableState<BoatForm>) {
    @Composable
    operator fun invoke() {
        val form by formDelegate
        // The remembered lambda is created once at this call site and reused on recomposition, so
        // CatalogTextField receives the same callback object each time.
        CatalogTextField(
            value = form.bathrooms,
            onValueChange = remember { { onBathroomsChanged(formDelegate, it) } },
            placeholder = "Es. 1",
            keyboardType = KeyboardType.Number
        )
    }
    private fun onBathroomsChanged(
        formDelegate: MutableState<BoatForm>,
        v: String,
    ) {
        val state by formDelegate
        formDelegate.value = state.copy(bathrooms = v)
    }
}
