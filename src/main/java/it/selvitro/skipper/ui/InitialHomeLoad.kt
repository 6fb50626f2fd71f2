/*
 * Starts the first load of home data by passing the API and shared Compose state holders to
 * loadHome with its final flag set to true.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperHomeData

/**
 * Being a suspend function, this must be called from a coroutine, and it returns once loadHome
 * returns.
 */
internal suspend fun initialHomeLoad(
    api: SkipperApi,
    isLoading: MutableState<Boolean>,
    home: MutableState<SkipperHomeData?>,
    errorMessage: MutableState<String>
) {
    loadHome(api, isLoading, home, errorMessage, true)
}
