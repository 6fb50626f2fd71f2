/*
 * All three helpers take Compose MutableState holders from the screen and write through them with
 * property delegates, so each change lands in the screen's own state and triggers recomposition.
 * runExtServiceAction wraps a suspend block supplied by the caller with the busy flag, a toast and
 * a reload, and reuses loadExtService so every successful action ends with a fresh fetch.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ExtService
import it.selvitro.skipper.data.SkipperApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers used by ExtServiceDetailScreen: loading the service, running an action
// against it, and preparing the collect dialog.

// Loads the service. On failure the error is kept, and if a service is already
// shown it is also reported as a toast.
private suspend fun loadExtService(
    api: SkipperApi,
    serviceId: String,
    serviceState: MutableState<ExtService?>,
    loadErrorState: MutableState<String?>,
    toastState: MutableState<BkToastData?>,
) {
    // These local delegates read and write the caller's state directly, and nothing is returned.
    var service by serviceState
    var loadError by loadErrorState
    var toast by toastState
    try {
        service = api.extService(serviceId).service
        // The error is cleared only after a successful fetch. On failure, the service already
        // shown stays in place.
        loadError = null
    } catch (e: Exception) {
        loadError = e.message ?: "Errore di caricamento."
        // On a first load with no service yet, the error goes only to loadError and no toast is
        // shown.
        if (service != null) {
            toast = BkToastData(loadError ?: "Errore di caricamento.", BkChipTone.Danger)
        }
    }
}

// Runs an action while busy; on success shows its message, notifies the caller
// and reloads the service, on failure shows the error.
private fun runExtServiceAction(
    scope: CoroutineScope,
    isBusyState: MutableState<Boolean>,
    onMutated: () -> Unit,
    toastState: MutableState<BkToastData?>,
    api: SkipperApi,
    serviceId: String,
    serviceState: MutableState<ExtService?>,
    loadErrorState: MutableState<String?>,
    block: suspend () -> String,
) {
    var isBusy by isBusyState
    var toast by toastState
    // This is set before launching, so the busy flag is already true when this call returns.
    isBusy = true
    scope.launch {
        try {
            val msg = block()
            toast = BkToastData(msg, BkChipTone.Ok)
            onMutated()
            // loadExtService catches its own failures, so they never reach the catch below. When a
            // service is shown, a failed reload replaces the success toast.
            loadExtService(api, serviceId, serviceState, loadErrorState, toastState)
        } catch (e: Exception) {
            toast = BkToastData(e.message ?: "Operazione non riuscita.", BkChipTone.Danger)
        } finally {
            // This runs after both success and failure, once the reload has finished.
            isBusy = false
        }
    }
}

// Prefills the collect amount with the open balance, or the price when there is none,
// and opens the collect dialog.
private fun prepareCollect(
    s: ExtService,
    collectTextState: MutableState<String>,
    showCollectState: MutableState<Boolean>,
) {
    var collectText by collectTextState
    var showCollect by showCollectState
    // When balanceAmount is null, price is used instead.
    collectText = plainEuro(s.balanceAmount ?: s.price)
    showCollect = true
}
