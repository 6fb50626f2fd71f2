/*
 * Binds a phone-number input to a caller-owned String state and writes each edit back unchanged.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/**
 * The editor's Telefono field. Wraps [ExtTextField] with a
 * [KeyboardType.Phone] hint.
 */
class ClientFormSheetPhoneField(
    private val phoneState: MutableState<String>,
) {
    @Composable
    fun Content() {
        ExtTextField(
            value = phoneState.value,
            onChange = { phoneState.value = it },
            placeholder = "+39 …",
            keyboardType = KeyboardType.Phone,
        )
    }
}
