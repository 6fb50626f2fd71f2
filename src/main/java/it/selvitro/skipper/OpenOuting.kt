/*
 * Routes an outing tapped in the calendar or the home to its screen: the outing's id goes into the
 * navigation state of its kind (a departure key, an external service id, a booking id), or the
 * requests are shown. An outing of an unknown kind opens nothing.
 */
package it.selvitro.skipper

import androidx.compose.runtime.MutableState
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.ui.OutingRoute
import it.selvitro.skipper.ui.routeOf

/** Apre la schermata dell'uscita secondo il suo tipo ([routeOf]). */
fun openOuting(
    departureKey: MutableState<String>,
    extDetailId: MutableState<String>,
    showRequests: MutableState<Boolean>,
    bookingId: MutableState<String>,
    outing: CalendarOuting,
) {
    when (routeOf(outing)) {
        OutingRoute.Departure -> departureKey.value = outing.id
        OutingRoute.External -> extDetailId.value = outing.id
        OutingRoute.Booking -> bookingId.value = outing.id
        OutingRoute.Requests -> showRequests.value = true
        null -> Unit
    }
}
