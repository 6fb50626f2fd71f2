/*
 * Binds the boat length text to the shared BoatForm and offers a decimal keyboard so fractional
 * metres can be typed.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/** Boat length in metres. Keyboard type Decimal. */
class LengthField(private val form: MutableState<BoatForm>) {
    @Composable operator fun invoke() {
        val lengthM = form.value.lengthM
        // Input is stored exactly as typed, so a comma separator like the one in the label reaches
        // the form unchanged.
        CatalogTextField(
            value = lengthM,
            onValueChange = { form.value = form.value.copy(lengthM = it) },
            placeholder = "Es. 7,5",
            keyboardType = KeyboardType.Decimal,
        )
    }
}
