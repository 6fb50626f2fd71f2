/*
 * Carries one chat message record that kotlinx.serialization can encode and decode.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * On decoding, fields with defaults may be missing, but id, body and createdAt must be present.
 */
@Serializable
data class SkipperCustomerChatMessage(
    val id: String,
    val kind: String? = null,
    val mine: Boolean = false,
    val body: String,
    val senderName: String? = null,
    val createdAt: String,
    val readAt: String? = null,
)
