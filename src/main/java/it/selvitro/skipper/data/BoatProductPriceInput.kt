package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parametri in input per il calcolo del prezzo di una barca.
 *
 * @property boatId ID della barca.
 * @property departurePoint Punto di partenza.
 * @property netPrice Prezzo netto opzionale.
 * @property distanceNm Distanza in miglia nautiche opzionale.
 * @property duration Durata del viaggio opzionale.
 */
@Serializable
data class BoatProductPriceInput(
    @SerialName("boat_id")
    val boatId: String,
    @SerialName("departure_point")
    val departurePoint: String,
    @SerialName("net_price")
    val netPrice: Double? = null,
    @SerialName("distance_nm")
    val distanceNm: Double? = null,
    val duration: String? = null
)
