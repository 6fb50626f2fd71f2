/*
 * Serializable collect result; omitted fields decode as false or null, booking included.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BkCollectResponse(
    val ok: Boolean = false,
    val alreadyCollected: Boolean? = null,
    val booking: DepartureBooking? = null,
)
