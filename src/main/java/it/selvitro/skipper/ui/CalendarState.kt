/*
 * Holds Compose-observable state for a month calendar filtered by boat selection and loads it from
 * SkipperApi through CalendarCache. goMonth and select change month or selection, then call load,
 * which shows a cached response or fetches one; a sequence counter lets only the newest load
 * publish its response, loading flag and error.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.CalendarMonthResponse
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.queryValue
import java.util.concurrent.CancellationException

class CalendarState(
    private val api: SkipperApi,
    private val today: String,
    private val cache: CalendarCache,
    initialDay: String? = null
) {
    /**
     * The month is the first seven characters of a day string; goMonth rebuilds a day from it by
     * appending -01.
     */
    var month by mutableStateOf((initialDay ?: today).take(7))
        private set
    var selection by mutableStateOf<BoatSelection>(BoatSelection.All)
        private set
    var selectedDay by mutableStateOf(initialDay ?: today)
    var current by mutableStateOf<CalendarMonthResponse?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    // Set after a mutation made from this screen.
    var ownMutation = false

    // Bumped by every load; a fetch publishes only while it is still the latest.
    private var seq = 0
    // Key of the response currently in `current`, or null.
    private var shownKey: String? = null

    private fun key() = "$month|${selection.queryValue()}"

    // Shows the cached month unless `force`; otherwise fetches through the cache.
    suspend fun load(force: Boolean = false) {
        val k = key()
        val hit = cache.get(month, selection)
        if (!force && hit != null) {
            // Bumping seq turns any fetch still in flight into a no-op.
            seq++
            loading = false
            current = hit
            shownKey = k
            error = null
            return
        }
        // Recording this load's number lets the checks after the suspension discard its outcome
        // once a newer load has started.
        val mine = ++seq
        loading = true
        error = null
        // Month and selection are copied before suspending, so the request matches key k even if
        // either changes mid-fetch.
        val (m, sel) = month to selection
        try {
            val response = cache.fetch(m, sel, force) { api.calendar(m, sel) }
            if (mine != seq) return
            current = response
            shownKey = k
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops rather than reporting it as an
            // error.
            throw e
        } catch (e: Exception) {
            if (mine != seq) return
            // Keep the grid only if it already shows this month and selection.
            if (shownKey != k) {
                current = null
                shownKey = null
            }
            error = e.message ?: "Connessione assente. Riprova."
        }
        loading = false
    }

    suspend fun goMonth(delta: Int) {
        month = CalendarText.shiftMonth(month, delta)
        // Moving into today's month selects today; any other month selects its first day.
        selectedDay = if (month == today.take(7)) today else month + "-01"
        load()
    }

    suspend fun select(s: BoatSelection) {
        selection = s
        load()
    }

    // Clears the cache; `current` stays on screen until the next load.
    fun invalidate() = cache.clear()

    /**
     * Non-null only for a Boats selection with exactly one id; All or several boats give null.
     */
    val selectedBoatId: String?
        get() = (selection as? BoatSelection.Boats)?.ids?.singleOrNull()
}
