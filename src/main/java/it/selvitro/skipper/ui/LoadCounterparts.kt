/*
 * Calls `counterparts(all = true)` once, archived rows included so the archive switch has something
 * to show, and writes its outcome into the caller's Compose states. Success replaces the list and
 * clears any earlier error. Unauthorized shows the expired-session message in the toast and leaves
 * the list and error untouched. Any other failure sets the error and keeps the previously loaded
 * items.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.Counterpart
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperApiException

/**
 * Fetches the counterpart list into the given states.
 */
internal suspend fun loadCounterparts(
    api: SkipperApi,
    items: MutableState<List<Counterpart>?>,
    loadError: MutableState<String?>,
    toast: MutableState<BkToastData?>,
) {
    try {
        items.value = api.counterparts(all = true).counterparts
        // Clearing here lets a successful retry remove a stale error message.
        loadError.value = null
    } catch (e: SkipperApiException.Unauthorized) {
        // Protected route: re-auth instead of showing a load error.
        toast.value = BkToastData(e.message ?: "Sessione scaduta.", BkChipTone.Danger)
    } catch (e: Exception) {
        // Only the message changes here; `items` keeps its last successful value.
        loadError.value = "Impossibile caricare la lista. Riprova."
    }
}
