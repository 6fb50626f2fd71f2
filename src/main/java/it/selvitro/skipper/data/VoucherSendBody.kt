/*
 * Serializable body listing voucher delivery channels, with an optional email that defaults to
 * null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class VoucherSendBody(
    val channels: List<String>,
    val email: String? = null,
)
