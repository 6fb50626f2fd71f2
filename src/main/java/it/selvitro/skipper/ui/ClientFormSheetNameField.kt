/*
 * Binds a text input to a caller-owned String state, and the field holds no text of its own.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The editor's Nome field. Wraps [ExtTextField] and writes every change
 * into the caller-owned `nameState`.
 */
class ClientFormSheetNameField(
    private val nameState: MutableState<String>,
) {
    @Composable
    fun Content() {
        ExtTextField(
            value = nameState.value,
            onChange = { nameState.value = it },
            placeholder = "Es. Jonas Weber",
        )
    }
}
