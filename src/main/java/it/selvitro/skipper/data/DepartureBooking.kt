/*
 * Holds one booking on a departure as a kotlinx.serialization model, where every field except id
 * has a default so a payload missing it still decodes. Two computed properties turn the nullable
 * flags into plain booleans, and because they have no backing field they are never serialized.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * A booking attached to a departure.
 */
@Serializable
data class DepartureBooking(
    val id: String,
    val refCode: String? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guests: Int = 0,
    val status: String? = null,
    val priceTotal: Double = 0.0,
    val depositPaid: Boolean = false,
    val guestEmail: String? = null,
    val netDue: Double? = null,
    /** True when the booking balance has been marked collected. */
    val balanceCollected: Boolean? = null,
    val balanceCollectedAt: String? = null,
    val channel: String? = null,
    val notes: String? = null,
    val createdAt: String? = null,
    /** Origin of the booking; "external" marks a hand-logged one. */
    val source: String? = null,
    /** Guest's locale. */
    val guestLocale: String? = null,
    /** Pre-built quick-reply link for messaging the guest. */
    val guestWaQuickUrl: String? = null,
    val service: BkBookingService? = null,
    val chat: BkBookingChat? = null,
) {
    /**
     * Only an explicit true counts as collected, so both null (unknown) and false give false.
     */
    val isCollected: Boolean get() = balanceCollected == true
    /** Whether the booking was logged by hand rather than received as a lead. */
    val isExternal: Boolean get() = source == "external"
}
