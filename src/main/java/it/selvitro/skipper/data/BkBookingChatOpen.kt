/*
 * Holds one thread id, which kotlinx.serialization reads and writes under the name threadId.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BkBookingChatOpen(
    val threadId: String,
)
