/*
 * Serializable candidate record keyed by inventoryId; photoUrl and listNet default to null when
 * absent.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class GaraCandidate(
    val inventoryId: String,
    val name: String,
    val photoUrl: String? = null,
    val listNet: Double? = null,
)
