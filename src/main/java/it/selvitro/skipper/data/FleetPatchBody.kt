/*
 * Serializable body of optional fleet fields, each defaulting to null, so a body can carry any
 * subset of them.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class FleetPatchBody(
    val bookingMode: String? = null,
    val fuelLpnm: Double? = null,
    val charterSlots: Map<String, CharterSlotWindow>? = null,
    val images: List<String>? = null,
)
