/*
 * Plain stand-in for the GoTrue sign-in service (a sign-in service is not rebuilt): POST
 * auth/v1/token with grant_type=password checks email and password against the operator accounts
 * of the state; grant_type=refresh_token trades a live refresh token (used once) for new tokens.
 * Tokens are random; access tokens expire after the state's tokenTtlSeconds.
 */
package it.selvitro.skipper.stubs

import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class TokenUser(val id: String, val email: String)

@Serializable
class TokenReply(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long,
    @SerialName("token_type") val tokenType: String,
    val user: TokenUser,
)

private val random = SecureRandom()

private fun token(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

fun State.signIn(acc: Account): TokenReply {
    val access = token()
    val refresh = token()
    accessTokens[access] = acc.id to System.currentTimeMillis() + tokenTtlSeconds * 1000
    refreshTokens[refresh] = acc.id
    return TokenReply(access, refresh, tokenTtlSeconds, "bearer", TokenUser(acc.id, acc.email))
}

/** The account of a live `Bearer <access token>`, else null. */
fun State.accountFor(authorization: String?): Account? {
    val (id, until) = accessTokens[authorization?.removePrefix("Bearer ")] ?: return null
    return accounts.firstOrNull { it.id == id }?.takeIf { until > System.currentTimeMillis() }
}

internal fun Routes.signInRoutes() {
    post("/auth/v1/token", open = true) {
        when (query["grant_type"]) {
            "password" -> {
                val acc = state.accounts.firstOrNull {
                    it.email.equals(str("email")?.trim(), true) && it.password == str("password")
                } ?: fail(400, "invalid_grant", "Invalid login credentials")
                state.signIn(acc)
            }
            "refresh_token" -> {
                val id = state.refreshTokens.remove(str("refresh_token"))
                    ?: fail(400, "invalid_grant", "Invalid Refresh Token")
                state.signIn(state.accounts.first { it.id == id })
            }
            else -> fail(400, "unsupported_grant_type", "grant_type must be password or refresh_token")
        }
    }
}
