/*
 * The operator's profile as GET profile returns it; the profile form edits these fields.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperProfile(
    val businessName: String = "",
    val phone: String = "",
    val email: String = "",
    val bio: String = "",
    val vatNumber: String = "",
    val companyCity: String = "",
    val iban: String = "",
)
