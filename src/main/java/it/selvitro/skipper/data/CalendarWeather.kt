/*
 * Pairs an integer wind value with a sea string, serializable through kotlinx.serialization.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarWeather(
    val wind: Int,
    val sea: String,
)
