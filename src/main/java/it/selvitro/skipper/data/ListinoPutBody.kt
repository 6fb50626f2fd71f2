/*
 * Serializable payload bundling ListinoCell entries with a list of duration strings.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ListinoPutBody(
    val cells: List<ListinoCell>,
    val durations: List<String>
)
