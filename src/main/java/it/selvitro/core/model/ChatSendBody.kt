/*
 * Serializable send request in which only body is required and every other field defaults to null.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendBody(
    val threadId: String? = null,
    val kind: String? = null,
    val operatorId: String? = null,
    val driverId: String? = null,
    val body: String
)
