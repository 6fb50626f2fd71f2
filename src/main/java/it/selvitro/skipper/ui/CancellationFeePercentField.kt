/*
 * Binds a numeric text field to the form's cancellationFeePercent string.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun CancellationFeePercentField(
    formState: MutableState<BoatForm>
) {
    CatalogTextField(
        value = formState.value.cancellationFeePercent,
        onValueChange = {
            formState.value = formState.value.copy(cancellationFeePercent = it)
        },
        placeholder = "Es. 50",
        keyboardType = KeyboardType.Number
    )
}
