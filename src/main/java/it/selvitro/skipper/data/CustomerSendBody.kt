/*
 * Serializable payload holding a single body string, internal to the module.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
internal data class CustomerSendBody(val body: String)
