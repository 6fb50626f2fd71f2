/*
 * Calls `getCounterparts` once and writes its outcome into the caller's Compose states. Success
 * replaces the list and clears any earlier error. Unauthorized goes to `teamlessAuthGate` with the
 * toast state and leaves the list and error untouched. Any other failure sets the error and keeps
 * the previously loaded items.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.SkipperApi

/**
 * Fetches the counterpart list into the given states.
 */
internal suspend fun loadCounterparts(
    api: SkipperApi,
    items: MutableState<List<Counterpart>>,
    loadError: MutableState<String?>,
    toast: MutableState<BkToastData?>,
) {
    when (val r = api.getCounterparts()) {
        is ApiResult.Success -> {
            items.value = r.value
            // Clearing here lets a successful retry remove a stale error message.
            loadError.value = null
        }
        is ApiResult.Failure ->
            if (r.error == ApiError.Unauthorized) {
                // Protected route: re-auth instead of showing a load error.
                teamlessAuthGate(toast)
            } else {
                // Only the message changes here; `items` keeps its last successful value.
                loadError.value = "Impossibile caricare la lista. Riprova."
            }
    }
}
