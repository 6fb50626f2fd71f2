/*
 * Serializable phase entry whose fields other than phase have defaults, so decoding may omit them.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RideLiveStep(
    val phase: String,
    val dueAt: String? = null,
    val expectedAt: String? = null,
    val done: Boolean = false,
    val doneAt: String? = null,
)
