/*
 * Fetches a client sheet for a query and writes the outcome into the screen's Compose state
 * holders, so the UI recomposes from them.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.SkipperApi

/**
 * Either callback overwrites sheet, loadError and migrationPending, so nothing from an earlier
 * load lingers; only success replaces notesDraft with the sheet's notes.
 */
internal suspend fun clientSheetLoadInitialContent(
    api: SkipperApi,
    query: ClientSheetQuery,
    notesDraft: MutableState<String>,
    sheet: MutableState<ClientSheet?>,
    loadError: MutableState<String?>,
    migrationPending: MutableState<Boolean>,
    toast: MutableState<BkToastData>,
) {
    // A migrating error stays out of loadError and shows through migrationPending plus the
    // MIGRATION toast: (err, true) leaves loadError null, (err, false) stores err.
    api.clientSheet(
        query = query,
        onSuccess = {
            sheet.value = it
            notesDraft.value = it.notes.notes
            loadError.value = null
            migrationPending.value = false
        },
        onError = { err, migrating ->
            sheet.value = null
            loadError.value = if (migrating) null else err
            migrationPending.value = migrating
            toast.value = if (migrating) toastForError(MIGRATION) else toastForError(err)
        },
    )
}
