package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Risposta del server al submit di una proposta. */
@Serializable
data class ProposeResponse(
    val id: String,
    val status: String,
    val existing: Boolean = false,
)
