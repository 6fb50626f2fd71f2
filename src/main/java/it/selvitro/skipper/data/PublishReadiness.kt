/*
 * Serializable readiness result; absent fields decode as not ready, with an empty missing list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class PublishReadiness(
    val ready: Boolean = false,
    val missing: List<String> = emptyList()
)
