/*
 * Serializable wrapper holding a list of FuelPort entries.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * If the ports field is absent, it decodes to an empty list instead of failing.
 */
@Serializable
data class FuelPortsResponse(
    val ports: List<FuelPort> = emptyList()
)
