/*
 * Suspend wrapper that hands its arguments unchanged to ListinoSection.load, so it must be called
 * from a coroutine.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.SkipperApi

// Coroutine body that (re)loads the price list for the boat.
private suspend fun ListinoSectionLoad(
    api: SkipperApi,
    boatId: String,
    onToast: (BkToastData) -> Unit,
    state: MutableState<ListinoFormState>,
    loadError: MutableState<String?>,
) {
    // Arguments are passed by position, so their order must match load's parameters.
    ListinoSection.load(api, boatId, onToast, state, loadError)
}
