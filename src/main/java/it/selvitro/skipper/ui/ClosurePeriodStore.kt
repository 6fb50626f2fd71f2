/*
 * Holds the Compose-observable state of a boat-closure screen and talks to SkipperApi to load
 * closures, preview a date range and close or reopen boats. open() must run first: it loads the
 * boat list, shortcuts, existing closures and builds the initial form, and every other action
 * returns early until the form exists. Each form edit calls refresh(), which cancels the previous
 * preview job and uses a sequence number so only the newest response is written. submit() and
 * reopen() share one wrapper that toggles busy, stores the result and refreshes the preview.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.ClosureBoat
import it.selvitro.skipper.data.ClosureItem
import it.selvitro.skipper.data.ClosureMonth
import it.selvitro.skipper.data.ClosureNotice
import it.selvitro.skipper.data.ClosureShortcut
import it.selvitro.skipper.data.ClosuresMutation
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ClosurePeriodStore(
    private val api: SkipperApi,
    private val scope: CoroutineScope,
    private val preselectedBoatId: String?,
    private val onHaptic: (Boolean) -> Unit = {},
) {
    // Boats from the all-boats and preselected-boat fetches together, with duplicates by id
    // dropped.
    var boats: List<ClosureBoat> by mutableStateOf(emptyList())
        private set
    var form: ClosureFormState? by mutableStateOf(null)
        private set
    var shortcuts: List<ClosureShortcut> by mutableStateOf(emptyList())
        private set
    var closures: List<ClosureItem> by mutableStateOf(emptyList())
        private set
    var newDays: Int? by mutableStateOf(null)
        private set
    var months: List<ClosureMonth> by mutableStateOf(emptyList())
        private set
    var notice: ClosureNotice? by mutableStateOf(null)
        private set

    var loadingPreview: Boolean by mutableStateOf(false)
        private set
    var busy: Boolean by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
        private set
    var actionError: String? by mutableStateOf(null)
        private set

    var toast: BkToastData? by mutableStateOf(null)

    // True once open() has built the form; stays false if both initial fetches fail.
    val ready: Boolean get() = form != null

    // Incremented on every refresh so that results of superseded previews are ignored.
    private var seq = 0
    // The job of the latest refresh(), cancelled when a newer one starts.
    private var previewJob: Job? = null

    // Both fetches swallow their own failure, so an error is shown only when neither returned a
    // summary.
    suspend fun open() {
        error = null
        val all = runCatching { api.closures(BoatSelection.All) }
        val one = preselectedBoatId?.let { id ->
            runCatching { api.closures(BoatSelection.Boats(listOf(id))) }.getOrNull()
        }
        // The preselected boat's summary wins for shortcuts, closures and today's date when it
        // loaded.
        val base = one ?: all.getOrNull()
        if (base == null) {
            error = all.exceptionOrNull()?.message() ?: ClosureTexts.NETWORK_ERROR
            return
        }
        val list = (all.getOrNull()?.boats.orEmpty() + one?.boats.orEmpty()).distinctBy { it.id }
        boats = list
        shortcuts = base.shortcuts
        closures = base.closures
        // With no preselected id and one boat in the list, that boat is selected instead of All.
        val initial = when {
            preselectedBoatId != null -> BoatSelection.Boats(listOf(preselectedBoatId))
            list.size == 1 -> BoatSelection.Boats(listOf(list[0].id))
            else -> BoatSelection.All
        }
        form = ClosureFormState(base.today, base.today, null, initial)
        // If only the all-boats fetch succeeded, the closures shown belong to All, so a refresh
        // reloads them for the preselected boat.
        if (one == null && preselectedBoatId != null) refresh()
    }

    fun select(selection: BoatSelection) {
        val f = form ?: return
        if (f.selection == selection) return
        form = f.copy(selection = selection)
        refresh()
    }

    fun setFrom(day: String) { form = form?.copy(from = day); refresh() }
    fun setTo(day: String) { form = form?.copy(to = day); refresh() }
    fun apply(shortcut: ClosureShortcut) { form = form?.apply(shortcut); refresh() }

    fun refresh() {
        val f = form ?: return
        // Example: edits A and B within 300 ms get ids 1 and 2; A's job is cancelled and would
        // fail the id check anyway.
        val id = ++seq
        previewJob?.cancel()
        // The old preview is cleared at once so stale day counts never sit beside a changed form.
        newDays = null; months = emptyList(); notice = null
        val range = f.range
        if (range == null) {
            loadingPreview = false
            // With no complete range and no end day, only the closure list is reloaded for the
            // current selection.
            if (f.to == null) {
                previewJob = scope.launch {
                    val summary = runCatching { api.closures(f.selection) }.getOrNull() ?: return@launch
                    if (id == seq) closures = summary.closures
                }
            }
            return
        }
        loadingPreview = true
        previewJob = scope.launch {
            // Debounce: quick successive edits start only one request, the last.
            delay(300)
            if (id != seq) return@launch
            try {
                val summary = api.closures(f.selection, range.first, range.second)
                // A reply that arrives after a newer refresh is dropped.
                if (id != seq) return@launch
                error = null
                closures = summary.closures
                newDays = summary.newDays
                months = summary.months
                notice = summary.notice
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (id != seq) return@launch
                error = e.message()
            }
            // Reached only by the newest job, so a superseded job never hides the spinner of a
            // newer one.
            loadingPreview = false
        }
    }

    val canSubmit: Boolean
        get() {
            val f = form ?: return false
            // Blocks submission while an action runs or a preview is loading, so newDays always
            // matches the current range.
            return !busy && !loadingPreview && f.canSubmit(newDays)
        }

    suspend fun submit(): Boolean {
        val f = form ?: return false
        val range = f.range ?: return false
        if (!canSubmit) return false
        // runMutation is the private member below.
        return runMutation { api.closeBoats(f.selection, range.first, range.second) }
    }

    suspend fun reopen(c: ClosureItem): Boolean {
        if (busy) return false
        return runMutation { api.reopenBoats(BoatSelection.Boats(listOf(c.boatId)), c.from, c.to) }
    }

    // busy is reset in finally on every exit path, cancellation included.
    private suspend fun runMutation(call: suspend () -> ClosuresMutation): Boolean {
        busy = true
        actionError = null
        return try {
            val res = call()
            toast = BkToastData(res.message, BkChipTone.Ok)
            closures = res.closures
            // Clearing the end day after a successful change starts a new range from the same
            // start day.
            form = form?.copy(to = null)
            refresh()
            onHaptic(true)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            actionError = e.message()
            onHaptic(false)
            false
        } finally {
            busy = false
        }
    }

    // Offline errors and exceptions without a message both map to the same fixed Italian
    // connection text.
    private fun Throwable.message(): String =
        if (this is SkipperApiException.Offline) ClosureTexts.NETWORK_ERROR
        else (message ?: ClosureTexts.NETWORK_ERROR)
}
