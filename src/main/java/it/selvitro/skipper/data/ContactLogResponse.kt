/*
 * Serializable reply in which a missing ok decodes as true and a missing at decodes as null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ContactLogResponse(
    val ok: Boolean = true,
    val at: String? = null,
)
