/*
 * Edits the free-text tour description in the shared form state.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun TourEditDescriptionField(form: MutableState<TourForm>) {
    val description = form.value.description
    // singleLine = false allows multi-line entry; each edit still replaces only description in a
    // copied TourForm.
    CatalogTextField(value = description, onValueChange = remember { { newDescription: String -> form.value = form.value.copy(description = newDescription) } }, placeholder = "Com'è questa uscita, cosa la rende diversa…", singleLine = false)
}
