/*
 * Helpers behind a counterpart edit form that read Compose text states and call SkipperApi on a
 * coroutine scope to create, update, archive or restore a counterpart. Save validates the input,
 * builds its request body with counterpartEditFields, then launches the call. Both save and
 * archive raise isSavingState before launching, lower it in finally, and report the outcome
 * through onSaved or errorState.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun writeConfirmArchive(confirmArchiveState: MutableState<Boolean>, value: Boolean) {
    confirmArchiveState.value = value
}

/**
 * Builds the request body from trimmed field values; kind is added only when withKind is true,
 * which the save path uses for creation.
 */
private fun counterpartEditFields(
    kind: String,
    nameState: MutableState<String>,
    contactState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    ibanState: MutableState<String>,
    daysState: MutableState<String>,
    notesState: MutableState<String>,
    withKind: Boolean,
): Map<String, Any?> = buildMap {
    if (withKind) put("kind", kind)
    put("name", nameState.value.trim())
    put("contact", contactState.value.trim())
    put("phone", phoneState.value.trim())
    put("email", emailState.value.trim())
    put("iban", ibanState.value.trim())
    // Unparseable or blank days become null, so " 30 " gives 30 and "" gives null.
    put("paymentTermsDays", daysState.value.trim().toIntOrNull())
    put("notes", notesState.value.trim())
}

private fun counterpartEditSave(
    scope: CoroutineScope,
    daysState: MutableState<String>,
    errorState: MutableState<String?>,
    isSavingState: MutableState<Boolean>,
    counterpart: Counterpart?,
    api: SkipperApi,
    onSaved: (String) -> Unit,
    isSupplier: Boolean,
    kind: String,
    nameState: MutableState<String>,
    contactState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    ibanState: MutableState<String>,
    notesState: MutableState<String>,
) {
    // Blank payment terms are allowed; anything else must be a whole number of days.
    if (daysState.value.isNotBlank() && daysState.value.trim().toIntOrNull() == null) {
        errorState.value = "Giorni di pagamento non validi."
        return
    }
    // Set synchronously before launch so the UI shows the pending request at once; the finally
    // block resets it on success or failure.
    isSavingState.value = true
    errorState.value = null
    scope.launch {
        try {
            // An existing counterpart is updated by id without kind; null means a new one is
            // created with kind.
            val current = counterpart
            if (current != null) {
                api.updateCounterpart(
                    current.id,
                    counterpartEditFields(kind, nameState, contactState, phoneState, emailState, ibanState, daysState, notesState, withKind = false),
                )
                onSaved("Scheda aggiornata.")
            } else {
                api.createCounterpart(
                    counterpartEditFields(kind, nameState, contactState, phoneState, emailState, ibanState, daysState, notesState, withKind = true),
                )
                onSaved(if (isSupplier) "Fornitore aggiunto." else "Operatore esterno aggiunto.")
            }
        } catch (error: Exception) {
            // Falls back to a fixed message when the exception carries none.
            errorState.value = error.message ?: "Salvataggio non riuscito."
        } finally {
            isSavingState.value = false
        }
    }
}

private fun counterpartEditArchive(
    counterpart: Counterpart?,
    scope: CoroutineScope,
    isSavingState: MutableState<Boolean>,
    api: SkipperApi,
    onSaved: (String) -> Unit,
    errorState: MutableState<String?>,
    restore: Boolean,
) {
    // Does nothing without an existing counterpart or while isSavingState is already true; restore
    // selects restoring versus archiving.
    val current = counterpart ?: return
    if (isSavingState.value) return
    isSavingState.value = true
    scope.launch {
        try {
            api.archiveCounterpart(current.id, restore)
            onSaved(if (restore) "Scheda ripristinata." else "Scheda archiviata.")
        } catch (error: Exception) {
            errorState.value = error.message ?: "Operazione non riuscita."
        } finally {
            isSavingState.value = false
        }
    }
}
