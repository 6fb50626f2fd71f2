/*
 * Shows a multi-line description box whose edits replace only the description in the shared
 * BoatForm state.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Full-text description, not limited to a single line. */
class DescriptionField(private val form: MutableState<BoatForm>) {
    @Composable operator fun invoke() {
        // Each keystroke stores the typed text unchanged, with no trimming or length check.
        val description = form.value.description
        CatalogTextField(
            value = description,
            onValueChange = { form.value = form.value.copy(description = it) },
            placeholder = "Com'è la barca, com'è la giornata a bordo…",
            singleLine = false,
        )
    }
}
