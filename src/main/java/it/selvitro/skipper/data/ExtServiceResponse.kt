/*
 * Serializable service reply: service is required, while ok defaults to true and warning to null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ExtServiceResponse(
    val ok: Boolean = true,
    val service: ExtService,
    val warning: String? = null,
)
