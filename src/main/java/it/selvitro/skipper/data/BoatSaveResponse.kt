/*
 * Reply of a boat save or creation: the boat's id and its status.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatSaveResponse(
    val ok: Boolean = true,
    val id: String? = null,
    val status: String? = null,
)
