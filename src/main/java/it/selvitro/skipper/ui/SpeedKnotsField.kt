/*
 * Renders the speed input and writes each edit back by copying the whole BoatForm, so other fields
 * keep their values.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

/** Speed in knots. Keyboard type Number. */
class SpeedKnotsField(private val form: MutableState<BoatForm>) {
    @Composable operator fun invoke() {
        // Reading form.value during composition makes this field recompose whenever the form
        // changes.
        val speedKnots = form.value.speedKnots
        CatalogTextField(
            value = speedKnots,
            onValueChange = { form.value = form.value.copy(speedKnots = it) },
            placeholder = "Es. 22",
            keyboardType = KeyboardType.Number,
        )
    }
}
