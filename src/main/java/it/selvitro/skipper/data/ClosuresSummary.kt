/*
 * Groups the lists, counts and optional notice of a closures summary into one class that
 * kotlinx.serialization can encode and decode.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Only today is required; any other field missing from input decodes to its empty list, zero or
 * null default.
 */
@Serializable
data class ClosuresSummary(
    val today: String,
    val boats: List<ClosureBoat> = emptyList(),
    val shortcuts: List<ClosureShortcut> = emptyList(),
    val closures: List<ClosureItem> = emptyList(),
    val newDays: Int? = null,
    val months: List<ClosureMonth> = emptyList(),
    val confirmed: List<ClosureConfirmed> = emptyList(),
    val pending: Int = 0,
    val externalServices: Int = 0,
    val notice: ClosureNotice? = null,
)
