/*
 * Serializable phase name with an optional time that decoding may leave out.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RideLiveDone(
    val phase: String,
    val at: String? = null,
)
