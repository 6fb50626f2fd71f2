/*
 * Refreshes a client sheet by repeating the initial load, writing into the same state holders a
 * first load uses.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

/**
 * Same parameters as the initial load, passed through unchanged.
 */
internal suspend fun clientSheetLoadRefreshContent(
    api: SkipperApi,
    query: ClientSheetQuery,
    notesDraft: MutableState<String>,
    sheet: MutableState<ClientSheet?>,
    loadError: MutableState<String?>,
    migrationPending: MutableState<Boolean>,
    toast: MutableState<BkToastData>,
) {
    // Failure clears sheet, so a failed refresh drops the previously shown sheet.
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
