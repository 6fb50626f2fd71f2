/*
 * Binds a numeric text field to the form's cancellationFreeHours string, replacing the whole form
 * with a copy on every edit.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun CancellationFreeHoursField(
    formState: MutableState<BoatForm>
) {
    CatalogTextField(
        value = formState.value.cancellationFreeHours,
        onValueChange = {
            formState.value = formState.value.copy(cancellationFreeHours = it)
        },
        placeholder = "Es. 48",
        keyboardType = KeyboardType.Number
    )
}
