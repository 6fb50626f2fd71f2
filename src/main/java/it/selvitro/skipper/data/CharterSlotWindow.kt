/*
 * The "HH:mm" start and end of one charter format on a boat.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CharterSlotWindow(val start: String, val end: String)
