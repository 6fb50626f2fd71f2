/*
 * Decodes a save result, where missing fields give ok as false and a null id and status.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatProductSaveResponse(
    val ok: Boolean = false,
    val id: String? = null,
    val status: String? = null,
)
