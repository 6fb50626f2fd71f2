/*
 * Serializable accounting data for one year: counterparts, monthly summaries and an optional
 * single month.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperAccounting(
    val year: Int,
    val filter: String = "all",
    val counterparts: List<Counterpart> = emptyList(),
    val months: List<AccountingMonthSummary> = emptyList(),
    val month: AccountingMonth? = null,
)
