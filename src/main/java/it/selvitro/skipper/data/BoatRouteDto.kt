/*
 * Holds one boat route decoded from JSON with kotlinx.serialization, mapping snake_case keys to
 * properties.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a JSON object missing any key still decodes, leaving that
 * property null.
 */
@Serializable
data class BoatRouteDto(
    val destination: String? = null,
    val from: String? = null,
    val duration: String? = null,
    @SerialName("net_price") val netPrice: Double? = null,
    val nm: Double? = null,
    @SerialName("fuel_est") val fuelEst: Double? = null,
    val highlights: String? = null,
    val itinerary: String? = null,
    @SerialName("day_plan") val dayPlan: String? = null
)
