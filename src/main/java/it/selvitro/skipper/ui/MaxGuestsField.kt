/*
 * Edits the guest count in the shared form and clears the shared save error, so a message from an
 * earlier failed save goes away once the user changes this value.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/** Max number of guests. Keyboard type Number. Clears saveError on change. */
class MaxGuestsField(
    private val form: MutableState<BoatForm>,
    private val saveError: MutableState<String?>,
) {
    @Composable operator fun invoke() {
        val maxGuests = form.value.maxGuests
        // The typed text is stored as is; nothing here parses it as a number.
        CatalogTextField(
            value = maxGuests,
            onValueChange = {
                form.value = form.value.copy(maxGuests = it)
                saveError.value = null  // clear any stale save error on user input
            },
            placeholder = "Es. 12",
            keyboardType = KeyboardType.Number,
        )
    }
}
