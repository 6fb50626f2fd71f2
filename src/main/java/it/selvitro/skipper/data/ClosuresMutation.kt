/*
 * Reply of a close or reopen: the server's message and the active closures afterwards.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosuresMutation(
    val message: String = "",
    val closures: List<ClosureItem> = emptyList(),
)
