/*
 * Reply of a creation that answers with the new record's id.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class OkIdResponse(val ok: Boolean = true, val id: String)
