/*
 * Kotlinx-serialization model of a voucher send result, holding a version, a PDF link and optional
 * email and WhatsApp outcomes that decode as null when omitted.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class VoucherSendResponse(
    val version: Int,
    val pdfUrl: String,
    val email: Email? = null,
    val whatsapp: WhatsApp? = null
) {
    @Serializable
    data class Email(
        val sent: Boolean,
        val to: String,
        val error: String? = null
    )

    @Serializable
    data class WhatsApp(
        val text: String,
        val pdfUrl: String,
        val waUrl: String? = null
    )
}
