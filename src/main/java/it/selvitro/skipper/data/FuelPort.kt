/*
 * Serializable record holding one fuel port's string id and name.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelPort(
    val id: String,
    val name: String
)
