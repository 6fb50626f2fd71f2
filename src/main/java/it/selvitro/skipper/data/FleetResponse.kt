/*
 * Reply of GET fleet: the operator's boats.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class FleetResponse(val boats: List<FleetBoat> = emptyList())
