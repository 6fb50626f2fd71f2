/*
 * Body of POST charters: a private charter blocked on one boat, date and format.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CharterCreateBody(
    val boatId: String,
    val date: String,
    val charterFormat: String,
    val guests: Int,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val priceTotal: Double? = null,
    val notes: String? = null,
)
