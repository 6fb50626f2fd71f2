/*
 * Weather summary with every value optional, defaulting to null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit any key.
 */
@Serializable
data class WeatherSummary(
    val windMaxKn: Double? = null,
    val gustMaxKn: Double? = null,
    val waveMaxM: Double? = null,
    val assessment: String? = null,
)
