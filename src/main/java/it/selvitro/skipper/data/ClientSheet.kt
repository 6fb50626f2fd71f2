/*
 * Defines serializable data shapes for one client's card. It holds identity and contact details,
 * service stats with an optional rating, the next and past service items, the last contact time
 * for each channel, and a prefilled WhatsApp text and link. Default values let those fields be
 * missing from decoded input.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

// ---------- CLIENT CARD DTOs ----------

@Serializable
data class ClientSheet(
    val client: Client,
    val stats: Stats,
    val next: ClientServiceItem? = null,
    val history: List<ClientServiceItem> = emptyList(),
    val lastContact: LastContact,
    val lastWhatsappText: String = "",
    val whatsappUrl: String? = null,
) {
    /**
     * Only name is required. Locale falls back to "en" when absent.
     */
    @Serializable
    data class Client(
        val name: String,
        val phone: String? = null,
        val email: String? = null,
        val locale: String = "en",
        val notes: String? = null,
        val inRubrica: Boolean = false,
        val rubricaId: String? = null,
        val contactKey: String = "",
    )

    /**
     * services, revenueNet and cancellations have no defaults, so decoding fails if any of them is
     * missing. rating stays null when absent.
     */
    @Serializable
    data class Stats(
        val services: Int,
        val revenueNet: Double,
        val cancellations: Int,
        val rating: Rating? = null,
    )

    /**
     * count and average are both required whenever a rating is present.
     */
    @Serializable
    data class Rating(
        val count: Int,
        val average: Double, // es: 4.35
    )

    /**
     * Times are kept as plain strings, and each is null when absent.
     */
    @Serializable
    data class LastContact(
        val whatsappAt: String? = null,
        val callAt: String? = null,
        val emailAt: String? = null,
        val emailOpenedAt: String? = null,
    )

}
