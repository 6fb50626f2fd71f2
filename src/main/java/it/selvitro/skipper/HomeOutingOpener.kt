/*
 * Wraps four navigation states so that one object can serve as a (CalendarOuting) -> Unit
 * callback, passing each received outing and those states to openOuting.
 */
package it.selvitro.skipper

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.CalendarOuting

// Riferimento a openOuting con gli stati di navigazione catturati.
internal class HomeOutingOpener(
    private val departureKey: MutableState<String>,
    private val extDetailId: MutableState<String>,
    private val showRequests: MutableState<Boolean>,
    private val bookingId: MutableState<String>,
) : (CalendarOuting) -> Unit {
    override fun invoke(outing: CalendarOuting) {
        openOuting(departureKey, extDetailId, showRequests, bookingId, outing)
    }
}
