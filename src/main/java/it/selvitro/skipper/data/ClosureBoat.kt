/*
 * Serializable boat with an id and a name, both without defaults and so required when decoding.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable data class ClosureBoat(val id: String, val name: String)
