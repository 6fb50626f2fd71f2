/*
 * One shared-tour departure in detail: its slot, its seats, the boat and the bookings on it.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class DepartureDetail(
    val key: String,
    val title: String = "",
    val date: String,
    val departureTime: String? = null,
    val durationMin: Int? = null,
    val seatsTaken: Int = 0,
    val seatsMax: Int = 0,
    val boat: DepartureBoat,
    val bookings: List<DepartureBooking> = emptyList(),
)

/** La barca della partenza. */
@Serializable
data class DepartureBoat(
    val name: String,
    val maxGuests: Int = 0,
    val imageUrl: String? = null,
)
