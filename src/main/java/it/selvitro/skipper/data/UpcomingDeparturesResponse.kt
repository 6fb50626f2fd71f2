/*
 * Serializable list of upcoming departures; missing fields default to seven days and no
 * departures.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class UpcomingDeparturesResponse(
    val days: Int = 7,
    val departures: List<UpcomingDeparture> = emptyList(),
)
