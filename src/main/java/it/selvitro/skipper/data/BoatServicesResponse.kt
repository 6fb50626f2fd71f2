/*
 * Reply of GET services for one date: the services of the operator's boats on that day.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatServicesResponse(val services: List<ExtService> = emptyList())
