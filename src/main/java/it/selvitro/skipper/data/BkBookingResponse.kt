/*
 * Wraps a single DepartureBooking, which kotlinx.serialization reads and writes under the name
 * booking.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BkBookingResponse(
    val booking: DepartureBooking,
)
