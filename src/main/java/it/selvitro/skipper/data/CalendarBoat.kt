/*
 * One boat of the calendar's boat filter.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarBoat(val id: String, val name: String = "")
