/*
 * Keeps a caller-owned String state in step with a free-text input, storing each edit verbatim.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The editor's Note field (optional). A thin wrapper around [ExtTextField]
 * that reads from and writes to the caller-owned `notesState`; unlike the
 * other fields it is not single-line.
 */
class ClientFormSheetNotesField(
    private val notesState: MutableState<String>,
) {
    @Composable
    fun Content() {
        ExtTextField(
            value = notesState.value,
            onChange = { notesState.value = it },
            placeholder = "Note private",
            singleLine = false,
        )
    }
}
