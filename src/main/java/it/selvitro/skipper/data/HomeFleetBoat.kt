package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** One boat of the home fleet. todayStatus is a raw status key, "in_port" by default. */
@Serializable
data class HomeFleetBoat(
    val boatId: String,
    val name: String,
    val imageUrl: String? = null,
    val maxGuests: Int = 0,
    val todayStatus: String = "in_port",
    val netPriceFullDay: Double? = null,
    val netPriceHalfDay: Double? = null,
    val netPriceSunset: Double? = null
)
