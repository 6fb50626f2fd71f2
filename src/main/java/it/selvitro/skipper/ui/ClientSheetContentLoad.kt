/*
 * Fetches a client sheet for a query and writes the outcome into the screen's Compose state
 * holders, so the UI recomposes from them. Also holds what the client loads share: the text of a
 * failed call, the danger toast for it and the migration-pending message.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.OperatorApiFault
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.clientSheet

/** Messaggio della funzione non ancora pronta (migrazione del database in corso). */
internal val MIGRATION: String = ClientVoucherText.faultMessage(503, "migration_pending", null)

/** Toast di errore per [message]; null se il messaggio è vuoto. */
internal fun toastForError(message: String): BkToastData? =
    message.takeIf { it.isNotBlank() }?.let { BkToastData(it, BkChipTone.Danger) }

/** Testo per l'operatore di una chiamata fallita: i fault operatore passano da faultMessage. */
internal fun errorText(e: Throwable): String =
    if (e is OperatorApiFault) ClientVoucherText.faultMessage(e.status, e.code, e.message, e.emailMissing)
    else e.message ?: "Errore imprevisto, riprova."

/** True se il server risponde che la funzione attende la migrazione del database. */
internal fun isMigrationPending(e: Throwable): Boolean =
    e is OperatorApiFault && e.status == 503 && e.code == "migration_pending"

/**
 * Either outcome overwrites sheet, loadError and migrationPending, so nothing from an earlier
 * load lingers; only success replaces notesDraft with the sheet's notes.
 */
internal suspend fun clientSheetContentLoad(
    api: SkipperApi,
    query: ClientSheetQuery,
    notesDraft: MutableState<String>,
    sheet: MutableState<ClientSheet?>,
    loadError: MutableState<String?>,
    migrationPending: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
) {
    // A migrating error stays out of loadError and shows through migrationPending plus the
    // MIGRATION toast: (err, true) leaves loadError null, (err, false) stores err.
    try {
        val loaded = api.clientSheet(query.phone, query.email)
        sheet.value = loaded
        notesDraft.value = loaded.client.notes.orEmpty()
        loadError.value = null
        migrationPending.value = false
    } catch (e: Exception) {
        val err = errorText(e)
        val migrating = isMigrationPending(e)
        sheet.value = null
        loadError.value = if (migrating) null else err
        migrationPending.value = migrating
        toast.value = if (migrating) toastForError(MIGRATION) else toastForError(err)
    }
}
