/*
 * Serializable reply with success flag and outcome text; omitted keys decode as false or null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CharterDecisionResponse(
  val ok: Boolean = false,
  val outcome: String? = null
)
