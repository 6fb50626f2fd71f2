/*
 * Serializable lane record for one boat, keyed by the derived id.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only name is required, and a missing maxGuests becomes zero.
 */
@Serializable
data class BoatLane(
    val boatId: String? = null,
    val name: String,
    val maxGuests: Int = 0,
    val status: String? = null,
    val imageUrl: String? = null
) {
    // Lanes without a boat are grouped under a shared placeholder id.
    val id: String get() = boatId ?: "unassigned"
}
