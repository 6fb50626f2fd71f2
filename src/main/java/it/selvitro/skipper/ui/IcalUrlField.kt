/*
 * Keeps BoatForm.icalUrl in step with a text field: the field shows the current value and each
 * keystroke replaces the form with a copy holding the new text.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

internal class IcalUrlField(
    private val formDelegate: MutableState<BoatForm>,
) {
    @Composable
    operator fun invoke() {
        val form by formDelegate
        CatalogTextField(
            value = form.icalUrl,
            onValueChange = remember { { onIcalUrlChanged(formDelegate, it) } },
            placeholder = "https://…"
        )
    }
    private fun onIcalUrlChanged(
        formDelegate: MutableState<BoatForm>,
        v: String,
    ) {
        // The URL is stored as typed; nothing here checks its format.
        val state by formDelegate
        formDelegate.value = state.copy(icalUrl = v)
    }
}
