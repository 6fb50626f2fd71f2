/*
 * Serializable wrapper for a list of open request rows, empty if absent.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestsResponse(
    val requests: List<OpenRequestRow> = emptyList(),
)
