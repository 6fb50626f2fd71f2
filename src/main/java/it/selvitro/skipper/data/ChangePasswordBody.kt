/*
 * Body of PUT settings/password: the current password and the new one.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordBody(
    val currentPassword: String,
    val newPassword: String,
)
