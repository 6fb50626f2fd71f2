/*
 * Serializable reply carrying a success flag and the affected thread's identifier.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendResponse(
    val ok: Boolean,
    val threadId: String,
)
