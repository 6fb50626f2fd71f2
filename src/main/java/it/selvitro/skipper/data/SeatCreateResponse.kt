/*
 * Seat creation result; every field except service has a default when missing.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SeatCreateResponse(
    val ok: Boolean = false,
    val id: String = "",
    val seatsFree: Int = 0,
    val service: ExtService,
)
