/*
 * Serializable payload holding a single body string; being private, only this file can use it.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
internal data class CustomerSendBody(val body: String)
