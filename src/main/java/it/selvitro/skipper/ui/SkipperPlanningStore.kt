/*
 * Holds the Compose-observable state of one planning day and makes every server call for it.
 * load() shows a per-date cached day at once, refetches it, and writes results back only while
 * date still matches the fetched key, so a quick goTo() never shows another day's data. move()
 * edits the visible day before the server answers, keeps the previous day in pendingSnapshot, and
 * restores it or reloads depending on the failure. decide() confirms or declines a charter, then
 * reloads. All server work runs in the injected scope, and onMutated fires only after a server
 * call succeeds.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.skipper.data.BoatPlanningItem
import it.selvitro.skipper.data.PlanningDayResponse
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperApiException
import it.selvitro.skipper.data.WeatherDay
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State + transport for the Planning day view.
 *
 * - `load()` does stale-while-revalidate via an in-memory per-date cache: show the cached
 *   day instantly, refetch in the background, keep the state on a transient error, prefetch
 *   ±1 day.
 * - `move()` is the optimistic drag/drop: reassign the boat, roll back on failure.
 *   Feedback is fired here.
 * - 409 on a move → resync instead of snap-back.
 */
class SkipperPlanningStore(
    internal val api: SkipperApi,
    private val scope: CoroutineScope,
    /** Called after any successful mutation. */
    private val onMutated: () -> Unit,
    /** Drag/decision feedback hook (ok = success). */
    private val onFeedback: (ok: Boolean) -> Unit = {},
    initialDate: LocalDate = LocalDate.now(SKIPPER_ROME_ZONE),
) {
    // Source of the cache key for load(); only goTo() changes it.
    var date by mutableStateOf(initialDate)
        private set

    var day by mutableStateOf<PlanningDayResponse?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var weather by mutableStateOf<WeatherDay?>(null)
        private set

    // The day shown before the latest optimistic move; null when no move is waiting on the server.
    private var pendingSnapshot: PlanningDayResponse? = null
    // Both caches are keyed by the ISO_LOCAL_DATE text of a date (yyyy-MM-dd) and live only in
    // memory.
    private val dayCache = HashMap<String, PlanningDayResponse>()
    private val weatherCache = HashMap<String, WeatherDay>()

    fun goTo(newDate: LocalDate) {
        // Returning early on the same date avoids a redundant refetch.
        if (newDate == date) return
        date = newDate
        scope.launch { load() }
    }

    /** Drop the cached current day, or every cached day. */
    fun invalidate(all: Boolean = false) {
        // Only the day cache is cleared; cached weather stays.
        if (all) dayCache.clear() else dayCache.remove(date.format(DateTimeFormatter.ISO_LOCAL_DATE))
    }

    suspend fun load() {
        val key = date.format(DateTimeFormatter.ISO_LOCAL_DATE)
        val cached = dayCache[key]
        // A cache hit fills the view and clears the spinner; only a miss shows loading while the
        // fetch runs.
        if (cached != null) {
            day = cached
            weather = weatherCache[key]
            loading = false
        } else {
            loading = true
        }
        try {
            val fresh = api.planning(key)
            dayCache[key] = fresh
            // date may have changed during the suspend call; the fresh day is still cached but not
            // displayed.
            if (date.format(DateTimeFormatter.ISO_LOCAL_DATE) == key) {
                day = fresh
                error = null
            }
        } catch (e: Exception) {
            // background-refetch failure keeps the (possibly cached) state; only error w/o cache,
            // and only while the failed date is still the one shown
            if (dayCache[key] == null && date.format(DateTimeFormatter.ISO_LOCAL_DATE) == key) error = e.message ?: "Errore di caricamento."
        }
        // A weather failure is swallowed and the previous weather value stays.
        runCatching { api.weather(key) }.getOrNull()?.let {
            weatherCache[key] = it
            if (date.format(DateTimeFormatter.ISO_LOCAL_DATE) == key) weather = it
        }
        loading = false
        // ±1-day prefetch (best effort)
        listOf(1L, -1L).forEach { delta ->
            val k = date.plusDays(delta).format(DateTimeFormatter.ISO_LOCAL_DATE)
            // For a day D this fetches D+1 and D-1 only if uncached; results fill the caches only,
            // never the visible state.
            if (dayCache[k] == null) {
                scope.launch {
                    runCatching { api.planning(k) }.getOrNull()?.let { dayCache[k] = it }
                    runCatching { api.weather(k) }.getOrNull()?.let { weatherCache[k] = it }
                }
            }
        }
    }

    /** Optimistic reassignment (drag & drop). Feedback + rollback/resync owned here. */
    fun move(item: BoatPlanningItem, toBoatId: String) {
        val current = day ?: return
        // blocks can't be reassigned
        if (item.kind == "block") return
        if (item.boatId == toBoatId) return
        pendingSnapshot = current
        // Drops the cached server copy of this day so a later load() refetches instead of showing
        // the pre-move layout.
        invalidate() // the optimistic edit is not yet from the server
        val items = current.items.map { row ->
            if (row.id == item.id) row.copy(boatId = toBoatId) else row
        }
        // unassignedCount is recounted from rows whose boatId is null, so moving an unassigned row
        // onto a boat lowers it by one.
        day = current.copy(items = items, unassignedCount = items.count { it.boatId == null })

        // Departures are addressed by departureKey, falling back to id; every other kind uses id.
        val departureKey = if (item.kind == "departure") item.departureKey ?: item.id else item.id
        scope.launch {
            try {
                // The previous boatId is sent along with the target boat.
                api.assignBoat(
                    item.kind,
                    departureKey,
                    toBoatId,
                    item.boatId,
                )
                pendingSnapshot = null
                onFeedback(true)
                onMutated()
            } catch (e: SkipperApiException.Validation) {
                // validation failure: the snapshot rollback is the snap-back, plus feedback
                day = pendingSnapshot
                pendingSnapshot = null
                onFeedback(false)
                notice = e.message
            } catch (e: SkipperApiException.Server) {
                // 409 reloads with no rollback or feedback; 423 rolls back, shows the payload as a
                // notice and reloads; any other code rolls back and sets error.
                when (e.code) {
                    // no feedback, resync instead of snap-back
                    409 -> load()
                    423 -> {
                        day = pendingSnapshot
                        onFeedback(false)
                        notice = e.payloadText ?: "Questa prenotazione non si può spostare."
                        load()
                    }
                    else -> {
                        day = pendingSnapshot
                        error = e.message
                    }
                }
                // Cleared after every server-error branch, including the 409 path that never
                // restores it.
                pendingSnapshot = null
            } catch (e: Exception) {
                day = pendingSnapshot
                pendingSnapshot = null
                error = e.message ?: "Errore di rete."
            }
        }
    }

    fun decide(item: BoatPlanningItem, confirm: Boolean) {
        scope.launch {
            try {
                // The confirm flag picks both the endpoint and the feedback value.
                if (confirm) api.confirmCharter(item.id) else api.declineCharter(item.id)
                onFeedback(confirm)
                notice = if (confirm) "Richiesta confermata." else "Richiesta rifiutata."
                // Reloads before onMutated so the view reflects the decision first.
                load()
                onMutated()
            } catch (e: Exception) {
                error = e.message ?: "Operazione non riuscita."
            }
        }
    }
}
