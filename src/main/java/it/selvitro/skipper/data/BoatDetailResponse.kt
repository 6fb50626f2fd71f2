/*
 * Pairs boat details with publish readiness; either may be absent, defaulting null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatDetailResponse(
    val boat: BoatDetail? = null,
    val readiness: PublishReadiness? = null,
)
