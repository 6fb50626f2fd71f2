/*
 * Suspending wrapper that passes the boat selection straight to CalendarState.select.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatSelection

// Cambia il boat selezionato nel CalendarState.
internal suspend fun selectBoat(state: CalendarState, selection: BoatSelection) {
    state.select(selection)
}
