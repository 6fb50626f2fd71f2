/*
 * Shows the insurance policy number from the form state in a text field and writes every edit back
 * into that state.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

internal class InsurancePolicyNumberField(
    private val formDelegate: MutableState<BoatForm>,
) {
    @Composable
    operator fun invoke() {
        val form by formDelegate
        CatalogTextField(
            value = form.insurancePolicyNumber,
            onValueChange = remember { { onInsurancePolicyNumberChanged(formDelegate, it) } },
            placeholder = "Numero di polizza"
        )
    }
    /**
     * Assigning a new copy to formDelegate, instead of mutating it, lets Compose see the change
     * and recompose readers; other fields keep their values.
     */
    private fun onInsurancePolicyNumberChanged(
        formDelegate: MutableState<BoatForm>,
        v: String,
    ) {
        val state by formDelegate
        formDelegate.value = state.copy(insurancePolicyNumber = v)
    }
}
