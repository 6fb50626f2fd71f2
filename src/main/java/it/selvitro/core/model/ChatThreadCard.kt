/*
 * Serializable summary of one chat thread: identity, kind, title, latest message preview and time,
 * unread and closed flags.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing preview or time becomes null and a missing closed becomes false, while
 * id, kind, title and unread must be present.
 */
@Serializable
data class ChatThreadCard(
    val id: String,
    val kind: String,
    val title: String,
    val lastMessagePreview: String? = null,
    val lastMessageAt: String? = null,
    val unread: Boolean,
    val closed: Boolean = false,
)
