/*
 * Wraps SettingsTextField as a price input backed by string state that the caller owns.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun PriceFieldText(priceHolder: MutableState<String>) {
    SettingsTextField(
        value = priceHolder.value,
        onValueChange = { priceHolder.value = it },
        placeholder = "Es. 1,85",
        keyboardType = KeyboardType.Decimal,
    )
}
