/*
 * Calls clientsScreenLoad with the same states as the first load, but outside composition, so any
 * caller coroutine can repeat it.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientRow
import it.selvitro.skipper.data.SkipperApi

/**
 * Runs the clients load again on demand, from a coroutine launched by the
 * caller.
 */
class ClientsLoadRetryRunner(
    private val api: SkipperApi,
    private val items: MutableState<List<ClientRow>>,
    private val loadError: MutableState<String?>,
    private val migrationPending: MutableState<Boolean>,
    private val toast: MutableState<BkToastData?>,
) {
    /**
     * Suspends until clientsScreenLoad returns, so the caller can order further work after it.
     */
    suspend operator fun invoke() {
        clientsScreenLoad(api, items, loadError, migrationPending, toast)
    }
}
