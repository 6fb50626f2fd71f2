/*
 * Binds a decimal-keyboard text field to the form's securityDeposit string and copies the form on
 * every edit.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun SecurityDepositField(
    formState: MutableState<BoatForm>
) {
    CatalogTextField(
        value = formState.value.securityDeposit,
        onValueChange = { formState.value = formState.value.copy(securityDeposit = it) },
        placeholder = "Nessuna",
        keyboardType = KeyboardType.Decimal
    )
}
