/*
 * Serializable reply holding an ok flag and offerId, each null when the payload omits it.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class GaraOfferResponse(
    val ok: Boolean? = null,
    val offerId: String? = null,
)
