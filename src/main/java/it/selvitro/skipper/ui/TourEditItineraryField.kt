/*
 * Edits the tour itinerary in the shared form state, one stop per line as the placeholder
 * suggests.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun TourEditItineraryField(form: MutableState<TourForm>) {
    val itinerary = form.value.itinerary
    // singleLine = false is what lets users enter one stop per line.
    CatalogTextField(value = itinerary, onValueChange = remember { { newItinerary: String -> form.value = form.value.copy(itinerary = newItinerary) } }, placeholder = "Le tappe, una per riga", singleLine = false)
}
