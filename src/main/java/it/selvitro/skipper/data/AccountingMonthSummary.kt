/*
 * Holds one month's accounting counts and money totals, with every field except month defaulting
 * to zero or empty.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Only month is required when decoding; kotlinx.serialization fills any missing field from its
 * default.
 */
@Serializable
data class AccountingMonthSummary(
    val month: String,
    val label: String = "",
    val count: Int = 0,
    val extCount: Int = 0,
    val price: Double = 0.0,
    val collected: Double = 0.0,
    val avere: Double = 0.0,
    val dare: Double = 0.0,
    val externalOperatorCost: Double = 0.0,
    val margin: Double = 0.0,
)
