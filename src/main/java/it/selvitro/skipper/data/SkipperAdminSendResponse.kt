package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Esito dell'invio admin.
 */
@Serializable
data class SkipperAdminSendResponse(
    val ok: Boolean? = null,
    val threadId: String? = null,
)
