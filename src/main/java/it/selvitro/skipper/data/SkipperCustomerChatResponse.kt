/*
 * Serializable chat record keyed by id; missing boat, customer and message fields decode as null
 * or an empty list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperCustomerChatResponse(
    val id: String,
    val boatName: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val messages: List<SkipperCustomerChatMessage> = emptyList(),
)
