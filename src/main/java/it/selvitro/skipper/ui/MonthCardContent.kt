/*
 * Renders MonthCard as a Compose slot that takes a Modifier. Day selection writes straight into
 * the calendar state, and month navigation runs goMonth in a coroutine on the given scope.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import it.selvitro.skipper.data.CalendarMonthResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Slot che rende MonthCard con selezione del giorno e navigazione tra i mesi.
internal class MonthCardContent(
    private val month: CalendarMonthResponse,
    private val state: CalendarState,
    private val scope: CoroutineScope,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(m: Modifier) {
        // Remembered per state, so MonthCard gets the same callback instance across
        // recompositions.
        val onSelectDay = remember(state) {
            { day: String -> state.selectedDay = day }
        }
        // The trailing Unit discards the Job that launch returns, so the lambda returns Unit, and
        // goMonth runs outside composition.
        val onGoMonth = remember(scope, state) {
            { d: Int -> scope.launch { state.goMonth(d) }; Unit }
        }
        MonthCard(
            month = month,
            selectedDay = state.selectedDay,
            loading = state.loading,
            onSelectDay = onSelectDay,
            onGoMonth = onGoMonth,
            modifier = m,
        )
    }
}
