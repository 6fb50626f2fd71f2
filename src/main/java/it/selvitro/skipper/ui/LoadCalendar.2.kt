/*
 * Loads the calendar's current month and selection, preferring a cached response over a refetch.
 */
package it.selvitro.skipper.ui

suspend fun loadCalendar(state: CalendarState) {
    state.load()
}
