/*
 * One departure of the coming days in the departures list, with a seat map for its mini icons.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class UpcomingDeparture(
    val departureKey: String,
    val date: String? = null,
    val title: String? = null,
    val departureTime: String? = null,
    val boatName: String? = null,
    val seatsFree: Int = 0,
    val seatsTaken: Int = 0,
    val seatsMax: Int = 0,
    val seats: List<UpcomingSeat> = emptyList(),
    val status: String? = null,
    val bookingsCount: Int = 0,
)

/** Un posto della partenza: venduto o libero. */
@Serializable
data class UpcomingSeat(val sold: Boolean = false)
