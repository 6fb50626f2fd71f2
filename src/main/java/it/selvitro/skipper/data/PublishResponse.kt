/*
 * Serializable publish result; missing keys decode as false or null defaults.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class PublishResponse(
    val ok: Boolean = false,
    val status: String? = null,
    val published: Boolean? = null,
    val warning: String? = null
)
