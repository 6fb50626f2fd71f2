/*
 * Wraps one optional chat message, which decodes as null when absent.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperCustomerSendResponse(
    val message: SkipperCustomerChatMessage? = null,
)
