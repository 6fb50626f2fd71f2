/*
 * One signed-in session as the session store keeps it.
 */
package it.selvitro.skipper.data

/** Token di accesso e di rinnovo, con la scadenza in millisecondi epoch. */
data class SkipperStoredSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMs: Long,
    val email: String? = null,
)
