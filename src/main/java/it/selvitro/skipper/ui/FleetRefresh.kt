/*
 * Runs a pull-to-refresh reload of the fleet. It raises the refreshing flag, waits for loadFleet
 * to fill the shared loading, boats, error and product states, then lowers the flag again.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.data.FleetBoat
import it.selvitro.skipper.data.SkipperApi

/**
 * Pull-to-refresh: ricarica la flotta tenendo attivo lo spinner di refresh
 * per tutta la durata del caricamento.
 */
private suspend fun refreshFleet(
    isRefreshing: MutableState<Boolean>,
    api: SkipperApi,
    isLoading: MutableState<Boolean>,
    boats: MutableState<List<FleetBoat>>,
    errorMessage: MutableState<String?>,
    products: MutableState<List<BoatProductRow>>,
) {
    isRefreshing.value = true
    loadFleet(api, isLoading, boats, errorMessage, products)
    // This line runs only after loadFleet returns, because the suspend call is awaited rather than
    // launched, so the spinner covers the whole load.
    isRefreshing.value = false
}
