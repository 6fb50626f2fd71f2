/*
 * Serializable chat payload of a title, message cards and a closed flag that defaults to false.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessagesResponse(
    val title: String,
    val messages: List<ChatMessageCard>,
    val closed: Boolean = false
)
