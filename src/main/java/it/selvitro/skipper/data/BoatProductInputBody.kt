/*
 * Describes a boat product as a kotlinx.serialization body, with several properties sent under
 * snake_case JSON names.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name is required; other fields default to null, prices to an empty list and submit to
 * false.
 */
@Serializable
data class BoatProductInputBody(
    val name: String,
    val destination: String? = null,
    @SerialName("service_type") val serviceType: String? = null,
    @SerialName("departure_point") val departurePoint: String? = null,
    val description: String? = null,
    val itinerary: String? = null,
    @SerialName("day_plan") val dayPlan: String? = null,
    val prices: List<BoatProductPriceInput> = emptyList(),
    val submit: Boolean = false
)
