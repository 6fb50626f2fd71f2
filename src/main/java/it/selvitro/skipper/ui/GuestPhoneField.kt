/*
 * Shows a phone text field that asks for a phone keyboard and is bound both ways to state the
 * caller owns; the onChange lambda stores each value exactly as received.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

class GuestPhoneField(
    private val guestPhone: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        ExtTextField(
            value = guestPhone.value,
            onChange = { guestPhone.value = it },
            placeholder = "+39 …",
            keyboardType = KeyboardType.Phone
        )
    }
}
