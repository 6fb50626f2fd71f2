/*
 * Serializable request body pairing an item's kind and id with optional boat ids.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class AssignBoatBody(val kind: String, val id: String, val boatId: String? = null, val fromBoatId: String? = null)
