/*
 * Adapts a form-state holder into a callable that takes an edit block.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState

internal class ListinoSectionUpdate(
    private val stateDelegate: MutableState<ListinoFormState?>,
) : (ListinoFormState.() -> Unit) -> Unit {
    /**
     * The holder fixed at construction is passed on every call.
     */
    override fun invoke(block: ListinoFormState.() -> Unit) {
        updateListinoForm(stateDelegate, block)
    }
}
