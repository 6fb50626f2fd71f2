/*
 * Suspending wrapper that calls load with true on the given state.
 */
package it.selvitro.skipper.ui

// Ricarica forzata del CalendarState.
internal suspend fun reloadCalendar(state: CalendarState) {
    state.load(true)
}

/*
 * Loads the calendar's current month and selection, preferring a cached response over a refetch.
 */
suspend fun loadCalendar(state: CalendarState) {
    state.load()
}
