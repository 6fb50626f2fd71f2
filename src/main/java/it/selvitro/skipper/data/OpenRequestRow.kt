package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Una richiesta aperta. */
@Serializable
data class OpenRequestRow(
    val id: String,
    val refCode: String? = null,
    val kind: String = "charter",
    val charterFormat: String? = null,
    val charterFormatLabel: String? = null,
    val boatName: String? = null,
    val date: String,
    val departureTime: String? = null,
    val guests: Int = 0,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val priceTotal: Double = 0.0,
    val createdAt: String? = null,
    val message: String? = null,
    val netDue: Double? = null,
    val depositPaid: Boolean? = null,
    val hostResponse: String? = null,
    /** Link WhatsApp "rapido" verso il cliente. */
    val guestWaQuickUrl: String? = null,
)
