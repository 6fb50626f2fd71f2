/*
 * Keeps the location as two values: the visible text in its own state and a slug derived from it
 * in the form.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Location text field. onValueChange updates both locationText and form.locationSlug. */
class LocationField(
    private val locationText: MutableState<String>,
    private val form: MutableState<BoatForm>,
) {
    @Composable operator fun invoke() {
        ExtTextField(
            value = locationText.value,
            onChange = { v ->
                locationText.value = v
                form.value = form.value.copy(locationSlug = locationSlug(v))
            },
            placeholder = "Es. Gallipoli, La Maddalena, Taormina",
        )
    }
}
