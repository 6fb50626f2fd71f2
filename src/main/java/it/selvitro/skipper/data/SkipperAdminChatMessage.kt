/*
 * Serializable chat message; absent sender, senderName or mine fields decode to null, null and
 * false.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperAdminChatMessage(
    val id: String,
    val sender: String? = null,
    val senderName: String? = null,
    val body: String,
    val createdAt: String,
    val mine: Boolean = false,
)
