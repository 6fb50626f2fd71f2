/*
 * Holds one boat price record read through kotlinx.serialization, mapping snake_case JSON keys
 * onto the Kotlin properties.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON that lacks a key still decodes, and duration uses its own
 * property name as the key.
 */
@Serializable
data class BoatProductPrice(
    @SerialName("boat_id") val boatId: String? = null,
    @SerialName("departure_point") val departurePoint: String? = null,
    @SerialName("net_price") val netPrice: Double? = null,
    @SerialName("distance_nm") val distanceNm: Double? = null,
    val duration: String? = null
)
