/*
 * Serializable result holding a single boolean ok flag and no other fields.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean,
)
