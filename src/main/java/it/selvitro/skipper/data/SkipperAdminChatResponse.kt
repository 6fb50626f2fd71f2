/*
 * Serializable chat payload with an optional title; absent messages decode to an empty list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperAdminChatResponse(
    val title: String? = null,
    val messages: List<SkipperAdminChatMessage> = emptyList(),
)
