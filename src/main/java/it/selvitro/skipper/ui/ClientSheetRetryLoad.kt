package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

/**
 * Retry load. Same body as the initial load ([clientSheetInitialLoad]), kept
 * under a different name to read intentionally at its call site.
 */
internal suspend fun clientSheetRetryLoad(
    api: SkipperApi,
    query: ClientSheetQuery,
    notesDraft: MutableState<String>,
    sheet: MutableState<ClientSheet?>,
    loadError: MutableState<String?>,
    migrationPending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
): Unit = clientSheetContentLoad(api, query, notesDraft, sheet, loadError, migrationPending, toast)
