/*
 * Suspend wrapper that hands its arguments unchanged to loadListinoSection, so it must be called
 * from a coroutine.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.SkipperApi

// Coroutine body that (re)loads the price list for the boat.
internal suspend fun ListinoSectionLoad(
    api: SkipperApi,
    boatId: String,
    onToast: (BkToastData) -> Unit,
    state: MutableState<ListinoFormState?>,
    loadError: MutableState<String?>,
) {
    // Arguments are passed by position, so their order must match load's parameters.
    loadListinoSection(api, boatId, onToast, state, loadError)
}
