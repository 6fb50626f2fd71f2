package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Risposta con le gare aperte e le mie offerte. */
@Serializable
data class GareResponse(
    val open: List<GaraCard> = emptyList(),
    val mine: List<MyGaraOffer> = emptyList(),
    val serverNow: String? = null,
)
