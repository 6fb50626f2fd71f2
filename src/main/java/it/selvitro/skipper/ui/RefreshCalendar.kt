/*
 * Raises the refreshing flag around an invalidate call and a forced load on the calendar state.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState

// Refresh: invalida la cache e ricarica forzando il caricamento.
internal suspend fun refreshCalendar(state: CalendarState, refreshing: MutableState<Boolean>) {
    refreshing.value = true
    state.invalidate()
    state.load(true)
    refreshing.value = false
}
