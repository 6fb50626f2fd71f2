/*
 * Serializable payload holding one required publish flag; decoding fails if the field is absent.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class PublishBody(
    val publish: Boolean
)
