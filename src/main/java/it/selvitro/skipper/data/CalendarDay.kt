/*
 * Holds one calendar day's state, outing and waiting counts, closure flag, optional weather, dots
 * and note.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so serialized input missing any key still decodes.
 */
@Serializable
data class CalendarDay(
    val state: String = "free",
    val outings: Int = 0,
    val waiting: Int = 0,
    val closed: Boolean = false,
    val weather: CalendarWeather? = null,
    val dots: List<String> = emptyList(),
    val note: String? = null,
)
