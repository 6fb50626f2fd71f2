/*
 * Edits the tour destination in the shared form state: each change writes back a copy of the
 * current TourForm with only destination replaced.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun TourEditDestinationField(form: MutableState<TourForm>) {
    val destination = form.value.destination
    CatalogTextField(value = destination, onValueChange = remember { { newDestination: String -> form.value = form.value.copy(destination = newDestination) } }, placeholder = "Es. Capri")
}
