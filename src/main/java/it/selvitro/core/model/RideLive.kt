/*
 * Defines a serializable snapshot of a ride's live status, in which every field is optional or has
 * a default.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts absent keys: a missing done becomes an empty
 * list and a missing overdue becomes false.
 */
@Serializable
data class RideLive(
    val phase: String? = null,
    val dueAt: String? = null,
    val overdue: Boolean = false,
    val done: List<RideLiveDone> = emptyList(),
    val lateMinutes: Int? = null,
    val escalated: String? = null,
    val updatedAt: String? = null,
    val steps: List<RideLiveStep>? = null,
    val stale: Boolean? = null,
)
