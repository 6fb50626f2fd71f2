/*
 * Serializable chat message record holding sender, body, a createdAt string and a mine flag.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessageCard(
    val id: String,
    val sender: String,
    val senderName: String,
    val body: String,
    val createdAt: String,
    val mine: Boolean,
)
