package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** A booking chat: its meta, the booking it belongs to, the other side's read marker and the
 *  message thread. */
@Serializable
data class SkipperBookingChatResponse(
    val title: String? = null,
    val kind: String? = null,
    val closed: Boolean = false,
    val booking: SkipperChatBooking? = null,
    val otherReadUpTo: String? = null,
    val messages: List<SkipperAdminChatMessage> = emptyList(),
)
