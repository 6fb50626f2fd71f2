/*
 * Serializable record of three required strings: month, label and fill.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosureMonth(
    val month: String,
    val label: String,
    val fill: String
)
