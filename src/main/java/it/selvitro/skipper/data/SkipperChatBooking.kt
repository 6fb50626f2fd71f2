/*
 * Holds optional booking details for chat; every field defaults to null, so JSON without a key
 * still decodes.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperChatBooking(
    val ref: String? = null,
    val customerName: String? = null,
    val productName: String? = null,
    val date: String? = null,
    val time: String? = null,
    val guests: Int? = null,
    val subtitle: String? = null,
)
