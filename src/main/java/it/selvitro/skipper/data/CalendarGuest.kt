/*
 * The guest of a calendar outing.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarGuest(val name: String? = null, val phone: String? = null)
