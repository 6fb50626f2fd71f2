/*
 * Carries one departure as a serializable record; only id, kind and title must be present when
 * decoding.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Keys left out of the input take these defaults, so both seat counts then read as zero.
 */
@Serializable
data class TodayDeparture(
    val id: String,
    val kind: String,
    val title: String,
    val slotTime: String? = null,
    val boatName: String? = null,
    val seatsTaken: Int = 0,
    val seatsMax: Int = 0,
    val charterFormatLabel: String? = null,
    val externalLabel: String? = null,
    val date: String? = null,
)
