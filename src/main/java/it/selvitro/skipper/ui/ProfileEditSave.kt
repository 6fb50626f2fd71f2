/*
 * Builds a profile update from the form's state holders and sends it. It then either calls onSaved
 * or stores the error message, and it resets the saving flag in every case.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperProfileUpdate

/**
 * Salva il profilo tramite l'API e invoca onSaved solo dopo la risposta;
 * la password attuale viene inviata solo se l'email è cambiata.
 */
internal suspend fun profileEditSave(
    api: SkipperApi,
    changedEmail: Boolean,
    onSaved: () -> Unit,
    businessName: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    bio: MutableState<String>,
    vatNumber: MutableState<String>,
    companyCity: MutableState<String>,
    iban: MutableState<String>,
    currentPassword: MutableState<String>,
    error: MutableState<String?>,
    isSaving: MutableState<Boolean>,
) {
    try {
        // Only businessName and email are trimmed; the other fields are sent as typed.
        // currentPasswordConfirm is null unless changedEmail is true, so a phone-only edit sends
        // no password.
        val update = SkipperProfileUpdate(
            businessName = businessName.value.trim(),
            phone = phone.value,
            email = email.value.trim(),
            bio = bio.value,
            vatNumber = vatNumber.value,
            companyCity = companyCity.value,
            iban = iban.value,
            currentPasswordConfirm =
                if (changedEmail) currentPassword.value else null,
        )
        api.updateProfile(update)
        // Skipped when updateProfile throws, so the caller's completion step runs only after a
        // successful save.
        onSaved()
    } catch (e: Exception) {
        error.value = e.message ?: "Salvataggio non riuscito."
    } finally {
        isSaving.value = false
    }
}
