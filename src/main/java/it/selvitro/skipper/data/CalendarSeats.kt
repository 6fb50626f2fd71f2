/*
 * Holds sold and total seat counts as a kotlinx.serialization-serializable data value.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarSeats(
    val sold: Int,
    val total: Int,
)
