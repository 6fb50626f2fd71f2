/*
 * Serializable upload reply whose absent fields decode as ok false and url null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadResponse(
    val ok: Boolean = false,
    val url: String? = null
)
