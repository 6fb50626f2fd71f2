/*
 * Serializable reply result; absent keys decode to false and empty hostResponse.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ReplyResponse(val ok: Boolean = false, val hostResponse: String = "")
