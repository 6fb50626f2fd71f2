/*
 * Serializable booking chat info; absent fields decode as unavailable with no thread id.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class BkBookingChat(val available: Boolean = false, val threadId: String? = null)
