/*
 * Binds an email input to a caller-owned String state, and every edit, an empty string included,
 * is stored as typed.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/**
 * The editor's Email field (optional). Wraps [ExtTextField] with a
 * [KeyboardType.Email] hint.
 */
class ClientFormSheetEmailField(
    private val emailState: MutableState<String>,
) {
    @Composable
    fun Content() {
        ExtTextField(
            value = emailState.value,
            onChange = { emailState.value = it },
            placeholder = "facoltativa",
            keyboardType = KeyboardType.Email,
        )
    }
}
