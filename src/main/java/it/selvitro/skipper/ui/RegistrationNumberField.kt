/*
 * Binds a default-keyboard text field to the form's registrationNumber and stores each edit as
 * typed through a form copy.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RegistrationNumberField(
    formState: MutableState<BoatForm>
) {
    CatalogTextField(
        value = formState.value.registrationNumber,
        onValueChange = { formState.value = formState.value.copy(registrationNumber = it) },
        placeholder = "Es. NA 1234"
    )
}
