/*
 * Serializable reply carrying success flag, id, reference code and total; omitted keys decode as
 * false or null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CharterCreateResponse(
  val ok: Boolean = false,
  val id: String? = null,
  val refCode: String? = null,
  val priceTotal: Double? = null
)
