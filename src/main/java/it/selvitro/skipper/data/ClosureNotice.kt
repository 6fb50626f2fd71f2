/*
 * Serializable pair of required strings; decoding fails when either is missing.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosureNotice(
    val tone: String,
    val text: String
)
