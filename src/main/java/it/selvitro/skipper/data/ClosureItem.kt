/*
 * One active closure period of a boat.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosureItem(
    val boatId: String,
    val boatName: String = "",
    val from: String,
    val to: String,
)
