/*
 * Carries a charter confirmation as a serializable value; only id, ref and state are required when
 * decoding, and other fields fall back to defaults.
 */
package it.selvitro.skipper.push

import kotlinx.serialization.Serializable

/**
 * Absent prices decode as 0.0, so a real zero price looks the same as a missing one.
 */
@Serializable
data class CharterConfirmInfo(
    val id: String,
    val ref: String,
    val boatName: String? = null,
    val port: String? = null,
    val date: String? = null,
    val guests: Int? = null,
    val priceTotal: Double = 0.0,
    val priceNet: Double = 0.0,
    val message: String? = null,
    val state: String,
    val status: String = "",
)
