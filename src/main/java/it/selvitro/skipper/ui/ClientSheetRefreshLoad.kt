package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

/**
 * Refresh load. Same body as the initial load ([clientSheetInitialLoad]).
 */
internal suspend fun clientSheetRefreshLoad(
    api: SkipperApi,
    query: ClientSheetQuery,
    notesDraft: MutableState<String>,
    sheet: MutableState<ClientSheet?>,
    loadError: MutableState<String?>,
    migrationPending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
): Unit = clientSheetContentLoad(api, query, notesDraft, sheet, loadError, migrationPending, toast)
