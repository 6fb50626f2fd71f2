/*
 * Accounting row of one external operator in a month: its services, the cost owed and what is
 * still open.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class AccountingOperatorRow(
    val id: String,
    val name: String = "",
    val count: Int = 0,
    val cost: Double = 0.0,
    val open: Int = 0,
    val openAmount: Double = 0.0,
)
