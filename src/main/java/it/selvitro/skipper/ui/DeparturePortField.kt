/*
 * Edits the departure port name in the shared BoatForm, passing no keyboard type.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Departure port / marina name. */
class DeparturePortField(private val form: MutableState<BoatForm>) {
    @Composable operator fun invoke() {
        // Each edit copies the form and replaces only departurePort with the typed text.
        val departurePort = form.value.departurePort
        CatalogTextField(
            value = departurePort,
            onValueChange = { form.value = form.value.copy(departurePort = it) },
            placeholder = "Es. Marina di Amalfi",
        )
    }
}
