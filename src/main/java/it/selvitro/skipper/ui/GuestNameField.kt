/*
 * Shows a name text field bound both ways to a MutableState the caller owns, so each edit replaces
 * the stored string.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GuestNameField(
    private val guestName: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        ExtTextField(
            value = guestName.value,
            onChange = { guestName.value = it },
            placeholder = "Nome e cognome"
        )
    }
}
