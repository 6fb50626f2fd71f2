/*
 * Body of PATCH profile; the current password goes along only when the email changes.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class SkipperProfileUpdate(
    val businessName: String,
    val phone: String,
    val email: String,
    val bio: String,
    val vatNumber: String,
    val companyCity: String,
    val iban: String,
    val currentPasswordConfirm: String? = null,
)
