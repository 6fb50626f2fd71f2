/*
 * Decodes one boat product row, where only id is required.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BoatProductRow(
    val id: String,
    val name: String? = null,
    val destination: String? = null,
    val status: String? = null,
    @SerialName("price_count") val priceCount: Int = 0,
)
