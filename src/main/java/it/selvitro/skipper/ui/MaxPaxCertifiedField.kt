/*
 * Binds BoatForm.maxPaxCertified to a text field with a number keyboard; the composable reads the
 * form state and each edit writes back a copied form.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

internal class MaxPaxCertifiedField(private val formDelegate: MutableState<BoatForm>) {
    @Composable
    operator fun invoke() {
        val form by formDelegate
        // Remember without keys keeps one callback across recompositions; the callback reads
        // formDelegate when it runs, so it never sees a stale form.
        CatalogTextField(
            value = form.maxPaxCertified,
            onValueChange = remember { { onMaxPaxChanged(formDelegate, it) } },
            placeholder = "Es. 12",
            keyboardType = KeyboardType.Number
        )
    }
    private fun onMaxPaxChanged(
        formDelegate: MutableState<BoatForm>,
        v: String,
    ) {
        val state by formDelegate
        formDelegate.value = state.copy(maxPaxCertified = v)
    }
}
