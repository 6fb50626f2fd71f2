/*
 * Edits the departure point in the shared form state.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun TourEditDeparturePointField(form: MutableState<TourForm>) {
    val departurePoint = form.value.departurePoint
    // The callback is remembered once but reads form.value when called, so each edit copies the
    // current form.
    CatalogTextField(value = departurePoint, onValueChange = remember { { newDeparturePoint: String -> form.value = form.value.copy(departurePoint = newDeparturePoint) } }, placeholder = "Es. Amalfi")
}
