/*
 * Binds a decimal-keyboard catalog text field to a string state that the caller owns.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun FuelLpnmField(fuelLpnm: MutableState<String>) {
    CatalogTextField(
        value = fuelLpnm.value,
        onValueChange = { fuelLpnm.value = it },
        placeholder = "Es. 1,8",
        keyboardType = KeyboardType.Decimal
    )
}
