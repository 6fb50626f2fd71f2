/*
 * Serializable record bundling account and company objects with boat lists, logo, invite token,
 * terms flag, country and website for one onboarding request.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * account, company, boatTypes and country have no defaults, so decoding fails without them; three
 * fields use snake_case JSON keys.
 */
@Serializable
data class OnboardPayload(
    val account: OnboardAccount,
    val company: OnboardCompany,
    val boats: List<String> = emptyList(),
    val logo: String? = null,
    @SerialName("invite_token") val inviteToken: String = "",
    @SerialName("terms_accepted") val termsAccepted: Boolean = true,
    @SerialName("boat_types") val boatTypes: List<String>,
    val country: String,
    val website: String = "",
)
