/*
 * Serializable boat reference where id is required and name may be absent.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BoatProductBoat(
        val id: String,
        val name: String? = null
)
