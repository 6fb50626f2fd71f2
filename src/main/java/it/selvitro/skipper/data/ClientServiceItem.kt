/*
 * Holds one serializable service entry for a client, with optional reference, date and time
 * fields, a status, a net amount and an optional voucher record.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientServiceItem(
    val id: String,
    val table: String,
    val source: String,
    val refCode: String? = null,
    val date: String? = null,
    val time: String? = null,
    val title: String,
    val status: String,
    val cancelledByClient: Boolean = false,
    val netAmount: Double = 0.0,
    val voucher: Voucher? = null,
) {
    /**
     * True only when source equals "own" exactly, case included. It has no backing field, so
     * serialization skips it.
     */
    val isOwn: Boolean get() = source == "own"

    @Serializable
    data class Voucher(
        val version: Int,
        val lastSentAt: String? = null,
        val lastChannel: String? = null,
        val openedAt: String? = null,
    )
}
