/*
 * Serializable record of one day's weather at a spot: coordinates, hourly entries and an optional
 * summary.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys and absent hours become an
 * empty list.
 */
@Serializable
data class WeatherDay(
    val date: String? = null,
    val spotName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val hours: List<WeatherHour> = emptyList(),
    val summary: WeatherSummary? = null,
)
