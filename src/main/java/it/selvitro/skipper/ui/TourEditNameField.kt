/*
 * Edits the tour name held in the shared form state.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun TourEditNameField(form: MutableState<TourForm>, saveError: MutableState<String?>) {
    val name = form.value.name
    CatalogTextField(
        value = name,
        onValueChange = remember { { newName: String -> form.value = form.value.copy(name = newName); saveError.value = null } },
        placeholder = "Es. Capri da Amalfi",
    )
}
