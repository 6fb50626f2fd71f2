/*
 * Serializable wrapper around a list of ExtService; an absent services key decodes as an empty
 * list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ExtServicesResponse(
    val services: List<ExtService> = emptyList(),
)
