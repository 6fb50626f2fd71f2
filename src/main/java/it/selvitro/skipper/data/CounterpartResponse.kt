/*
 * Serializable wrapper for one Counterpart; a missing ok field decodes as true.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CounterpartResponse(
    val ok: Boolean = true,
    val counterpart: Counterpart,
)
