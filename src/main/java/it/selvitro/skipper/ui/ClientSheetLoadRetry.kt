/*
 * Retries a client-sheet load by running the initial load again with the same query and state
 * holders.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

/**
 * Holds no logic of its own, so retry results match a first load exactly.
 */
internal suspend fun clientSheetLoadRetryContent(
    api: SkipperApi,
    query: ClientSheetQuery,
    notesDraft: MutableState<String>,
    sheet: MutableState<ClientSheet?>,
    loadError: MutableState<String?>,
    migrationPending: MutableState<Boolean>,
    toast: MutableState<BkToastData>,
) {
    // A successful retry also replaces notesDraft with the fetched notes.
    clientSheetLoadInitialContent(
        api = api,
        query = query,
        notesDraft = notesDraft,
        sheet = sheet,
        loadError = loadError,
        migrationPending = migrationPending,
        toast = toast,
    )
}
