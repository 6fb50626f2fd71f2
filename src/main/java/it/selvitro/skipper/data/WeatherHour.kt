/*
 * Holds one hour of weather and sea readings as a value that kotlinx.serialization can encode and
 * decode.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding input that lacks a key leaves it null instead of
 * failing.
 */
@Serializable
data class WeatherHour(
    val time: String? = null,
    val weatherCode: Int? = null,
    val windKn: Double? = null,
    val gustKn: Double? = null,
    val windDeg: Int? = null,
    val waveM: Double? = null,
    val wavePeriodS: Double? = null,
    val waveDeg: Int? = null,
)
