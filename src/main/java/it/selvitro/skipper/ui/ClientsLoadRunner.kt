/*
 * Ties one clients load to the composition: the effect starts once when Run enters and hands the
 * five caller-owned states to clientsScreenLoad.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientRow
import it.selvitro.skipper.data.SkipperApi

/**
 * The main load of the clients list, started once when the screen enters
 * the composition.
 */
class ClientsLoadRunner(
    private val api: SkipperApi,
    private val items: MutableState<List<ClientRow>>,
    private val loadError: MutableState<String?>,
    private val migrationPending: MutableState<Boolean>,
    private val toast: MutableState<BkToastData?>,
) {
    @Composable
    fun Run() {
        // The constant Unit key means recomposition never restarts the load, and the load is
        // cancelled if Run leaves the composition.
        LaunchedEffect(Unit) {
            clientsScreenLoad(api, items, loadError, migrationPending, toast)
        }
    }
}
