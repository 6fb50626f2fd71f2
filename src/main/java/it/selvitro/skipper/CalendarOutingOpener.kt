/*
 * Callback object identical in behaviour to HomeOutingOpener: it keeps the same four mutable states
 * and hands them, with each received outing, to openOuting.
 */
package it.selvitro.skipper

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.CalendarOuting

internal class CalendarOutingOpener(
    private val departureKey: MutableState<String>,
    private val extDetailId: MutableState<String>,
    private val showRequests: MutableState<Boolean>,
    private val bookingId: MutableState<String>,
) : (CalendarOuting) -> Unit {
    override fun invoke(outing: CalendarOuting) {
        openOuting(departureKey, extDetailId, showRequests, bookingId, outing)
    }
}
