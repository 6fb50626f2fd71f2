/*
 * Sends a password change to the API and writes the outcome into the caller's Compose state. On
 * success it shows an OK toast and clears all three fields; on failure it shows the error text.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ChangePasswordBody
import it.selvitro.skipper.data.SkipperApi

/**
 * Cambia la password tramite l'API; dopo la risposta svuota la form e segnala
 * il successo, altrimenti espone il messaggio d'errore.
 */
internal suspend fun changePasswordSave(
    api: SkipperApi,
    current: MutableState<String>,
    next: MutableState<String>,
    toast: MutableState<BkToastData?>,
    confirm: MutableState<String>,
    error: MutableState<String?>,
    isSaving: MutableState<Boolean>,
) {
    try {
        api.changePassword(
            ChangePasswordBody(current.value, next.value),
        )
        toast.value = BkToastData("Password aggiornata.", BkChipTone.Ok)
        // Fields are cleared only after the call returns, so a failed attempt keeps the typed
        // values.
        current.value = ""
        next.value = ""
        confirm.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: "Cambio password non riuscito."
    } finally {
        // Runs on success and failure alike, so the saving flag is always reset when the call
        // ends.
        isSaving.value = false
    }
}
