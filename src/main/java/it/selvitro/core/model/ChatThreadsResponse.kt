/*
 * Serializable container pairing a list of chat thread cards with a list of contact cards.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatThreadsResponse(
    val threads: List<ChatThreadCard>,
    val contacts: List<ChatContactCard>,
)
