/*
 * Models a boat product detail response decoded with kotlinx.serialization.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to a null product and empty price and boat lists.
 */
@Serializable
data class BoatProductDetailResponse(
  val product: BoatProductDetail? = null,
  val prices: List<BoatProductPrice> = emptyList(),
  val boats: List<BoatProductBoat> = emptyList(),
)
