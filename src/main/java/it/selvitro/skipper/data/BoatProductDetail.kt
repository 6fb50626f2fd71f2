/*
 * Holds one boat product's details decoded from JSON with kotlinx.serialization, mapping
 * snake_case keys to camelCase properties.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload missing any field still decodes, leaving that
 * property null.
 */
@Serializable
data class BoatProductDetail(
    val id: String? = null,
    val name: String? = null,
    val destination: String? = null,
    @SerialName("service_type") val serviceType: String? = null,
    @SerialName("departure_point") val departurePoint: String? = null,
    val description: String? = null,
    val itinerary: String? = null,
    @SerialName("day_plan") val dayPlan: String? = null,
    val status: String? = null,
)
