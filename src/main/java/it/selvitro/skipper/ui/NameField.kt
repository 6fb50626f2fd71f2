/*
 * Edits the boat name in the form and also resets a separate save-error state, so two
 * MutableStates change together on each keystroke.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

internal class NameField(
    private val formDelegate: MutableState<BoatForm>,
    private val saveErrorDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Reading the form through the delegate makes this composable recompose whenever any field
        // of the form changes, not only the name.
        val form by formDelegate
        CatalogTextField(
            value = form.name,
            onValueChange = remember { { onNameChanged(formDelegate, saveErrorDelegate, it) } },
            placeholder = "Es. Gozzo Aprea 7,50"
        )
    }
    private fun onNameChanged(
        formDelegate: MutableState<BoatForm>,
        saveErrorDelegate: MutableState<String?>,
        v: String,
    ) {
        val state by formDelegate
        formDelegate.value = state.copy(name = v)
        // Editing the name clears any previous save error.
        saveErrorDelegate.value = null
    }
}
