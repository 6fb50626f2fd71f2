/*
 * Edits one entry of the form's included-items list, rebuilding the form so its state holder gets
 * a new value.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun IncludedItemField(
    item: String,
    index: Int,
    formState: MutableState<BoatForm>
) {
    CatalogTextField(
        value = item,
        onValueChange = {
            val updated = formState.value.includedItems.toMutableList()
            updated[index] = it
            formState.value = formState.value.copy(includedItems = updated)
        },
        placeholder = "Es. skipper, bibite, snorkeling"
    )
}
