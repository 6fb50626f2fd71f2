package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Body di una proposta.
 */
@Serializable
internal data class ProposeBody(
    val kind: String,
    val name: String,
    val meetingPoint: String? = null,
    val fromDepartureId: String? = null,
)
