/*
 * Reply of the onboarding call: the new operator and the email that signs in.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class OnboardResponse(
    val ok: Boolean = true,
    val operatorId: String? = null,
    val email: String? = null,
)
