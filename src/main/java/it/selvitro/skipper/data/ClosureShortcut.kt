/*
 * Serializable key, label and to strings, all required, with no defaults.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosureShortcut(
    val key: String,
    val label: String,
    val to: String
)
