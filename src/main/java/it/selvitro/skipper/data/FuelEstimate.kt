/*
 * Reply of GET fuel/estimate: the distance between two ports and the fuel it takes one boat.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelEstimate(
    val nm: Double = 0.0,
    val fuelLpnm: Double? = null,
    val liters: Double? = null,
    val pricePerLiter: Double? = null,
    val cost: Double? = null,
)
