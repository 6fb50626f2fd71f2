/*
 * Renders DayPanel as a Compose slot that takes a Modifier. It passes the month data, the day
 * selected in the calendar state and the shared busy flag, and it forwards the navigation
 * callbacks unchanged. DayPanel also gets an onMutate callback, which sends each mutation result
 * to mutate.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import it.selvitro.core.design.BkToastData
import it.selvitro.skipper.data.CalendarMonthResponse
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.SkipperApi

import kotlinx.coroutines.CoroutineScope

// Slot che rende DayPanel per il giorno selezionato.
internal class DayPanelContent(
    private val api: SkipperApi,
    private val month: CalendarMonthResponse,
    private val state: CalendarState,
    private val onOpenOuting: (CalendarOuting) -> Unit,
    private val onOpenHours: (String) -> Unit,
    private val onNewOuting: (String) -> Unit,
    private val scope: CoroutineScope,
    private val onMutated: () -> Unit,
    private val busyState: MutableState<Boolean>,
    private val toastState: MutableState<BkToastData?>,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(m: Modifier) {
        // The lambda is kept across recompositions and rebuilt only when scope, api, state or
        // onMutated changes. Each call passes the close flag and success message to mutate,
        // together with the shared busy and toast states.
        val onMutate = remember(scope, api, state, onMutated) {
            { close: Boolean, successMsg: String ->
                mutate(
                    scope = scope,
                    api = api,
                    state = state,
                    onMutated = onMutated,
                    busyState = busyState,
                    toastState = toastState,
                    close = close,
                    successMsg = successMsg,
                )
            }
        }
        // Reading busyState.value here makes this composable recompose whenever the busy flag
        // changes.
        DayPanel(
            api = api,
            month = month,
            selectedDay = state.selectedDay,
            busy = busyState.value,
            onOpenOuting = onOpenOuting,
            onOpenHours = onOpenHours,
            onNewOuting = onNewOuting,
            onMutate = onMutate,
            modifier = m,
        )
    }
}
