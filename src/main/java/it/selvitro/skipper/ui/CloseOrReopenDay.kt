/*
 * Closes or reopens the selected boats for one day, with that day as both range ends, then empties
 * the calendar cache, flags the change as this screen's own and calls onMutated.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ClosuresMutation
import it.selvitro.skipper.data.SkipperApi

suspend fun closeOrReopenDay(
    close: Boolean,
    api: SkipperApi,
    state: CalendarState,
    day: String,
    onMutated: () -> Unit
): ClosuresMutation {
    val mutation = if (close) {
        api.closeBoats(state.selection, day, day)
    } else {
        api.reopenBoats(state.selection, day, day)
    }
    // Drop cached months so the next load refetches, then notify.
    state.invalidate()
    state.ownMutation = true
    onMutated()
    return mutation
}
