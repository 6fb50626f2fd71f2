/*
 * A confirmed booking inside a closure range: it stays when the days are closed.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosureConfirmed(
    val date: String,
    val boatName: String = "",
    val title: String = "",
)
