/*
 * Keeps one GoTrue session in memory, mirrors it to SessionStore and publishes login status
 * through a StateFlow. Password login and token refresh both POST JSON to the same token endpoint,
 * and every success goes through persist, which updates memory, state and storage together.
 * Callers that need a token call refreshIfNeeded, which returns the cached token unless less than
 * a minute remains. Refresh is single-flight: the first caller runs the request and later callers
 * await its result. A rejected refresh logs the operator out.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.bkJson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Owns GoTrue sessions: login, proactive refresh and single-flight refresh. */
class SkipperAuthStore(
    private val store: SessionStore,
    private val gotrueBaseUrl: String = SkipperConfig.gotrueBase,
    private val anonKey: String = "YOUR_SUPABASE_ANON_KEY",
    private val client: OkHttpClient = OkHttpClient(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Below this lifetime the access token is refreshed proactively (never serve near-expiry). */
    private val refreshLeewayMs = 60_000L

    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Starts as LoggedOut; init switches it to LoggedIn when a stored session exists.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    var operatorEmail: String? = null
        private set

    // Concurrent refresh callers share ONE leader-run refresh.
    private val refreshMutex = Mutex()
    /**
     * Non-null only while a refresh is in flight; it is read and written only while holding
     * refreshMutex.
     */
    private var pending: CompletableDeferred<String>? = null

    @Volatile
    private var session: SkipperStoredSession? = null

    /**
     * Restores a persisted session at construction with no network call; the stored expiry is not
     * checked here, so refreshIfNeeded deals with it on first use.
     */
    init {
        store.read()?.let { stored ->
            session = stored
            operatorEmail = stored.email
            _state.value = AuthState.LoggedIn
        }
    }

    suspend fun login(email: String, password: String) = withContext(Dispatchers.IO) {
        val body = bkJson.encodeToString(PasswordRequest(email, password))
        val request = tokenRequest("password", body)
        client.newCall(request).execute().use { response ->
            val json = response.body?.string().orEmpty()
            // Status 400, 401 or 403 means the credentials were rejected and 429 that too many
            // attempts were made; any other non-2xx code, such as 500, becomes ServerUnavailable
            // carrying that code.
            when (response.code) {
                in 200..299 -> persist(bkJson.decodeFromString<GoTrueToken>(json), email)
                400, 401, 403 -> throw AuthException.InvalidCredentials()
                429 -> throw AuthException.TooManyAttempts()
                else -> throw AuthException.ServerUnavailable(response.code)
            }
        }
    }

    fun logout() {
        session = null
        operatorEmail = null
        _state.value = AuthState.LoggedOut
        // Storage is cleared as well, so the next construction starts logged out.
        store.clear()
    }

    /** Returns a valid access token, refreshing when inside the leeway window. */
    suspend fun refreshIfNeeded(): String {
        val current = session ?: throw AuthException.NotAuthenticated()
        // Example: with 90 000 ms left, which exceeds the 60 000 ms leeway, the cached token is
        // returned; with 30 000 ms left, a refresh runs.
        return if (current.expiresAtMs - now() > refreshLeewayMs) current.accessToken else refresh()
    }

    /** Single-flight refresh: only one refresh request runs; all callers await it. */
    suspend fun refresh(): String {
        var leader: CompletableDeferred<String>? = null
        // Under the lock, a caller either joins the pending deferred or creates one; only the
        // caller that creates it becomes leader.
        val shared = refreshMutex.withLock {
            pending
                ?: CompletableDeferred<String>().also { d ->
                    pending = d
                    leader = d
                }
        }
        // Only the leader makes the network call, and it does so outside the lock so that waiters
        // can keep joining; a failure completes the deferred exceptionally, so every awaiting
        // caller gets the same exception.
        leader?.let { d ->
            try {
                d.complete(performRefresh())
            } catch (t: Throwable) {
                d.completeExceptionally(t)
            } finally {
                // Clearing pending in finally, even after a failure, lets the next refresh start a
                // fresh request.
                refreshMutex.withLock { pending = null }
            }
        }
        return shared.await()
    }

    private suspend fun performRefresh(): String = withContext(Dispatchers.IO) {
        val current = session ?: throw AuthException.NotAuthenticated()
        val body = bkJson.encodeToString(RefreshRequest(current.refreshToken))
        val request = tokenRequest("refresh_token", body)
        client.newCall(request).execute().use { response ->
            when (response.code) {
                in 200..299 -> {
                    val json = response.body?.string().orEmpty()
                    val token = bkJson.decodeFromString<GoTrueToken>(json)
                    // Passes the current operatorEmail so the rewritten stored session keeps it.
                    persist(token, operatorEmail)
                    session!!.accessToken
                }
                400, 401, 403 -> {
                    // A rejected refresh token ends the session, clearing memory and storage,
                    // before the exception is thrown.
                    logout()
                    throw AuthException.SessionExpired()
                }
                else -> throw AuthException.ServerUnavailable(response.code)
            }
        }
    }

    private fun tokenRequest(grantType: String, jsonBody: String): Request {
        // The grant_type parameter selects the password or refresh_token flow on one shared
        // endpoint.
        val url = "$gotrueBaseUrl/auth/v1/token".toHttpUrl().newBuilder()
            .addQueryParameter("grant_type", grantType)
            .build()
        return Request.Builder()
            .url(url)
            .header("apikey", anonKey)
            .header("Content-Type", "application/json")
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()
    }

    private fun persist(token: GoTrueToken, email: String?) {
        val stored = SkipperStoredSession(
            accessToken = token.accessToken,
            refreshToken = token.refreshToken,
            expiresAtMs = now() + token.expiresIn * 1000L,
            email = email,
        )
        session = stored
        operatorEmail = email
        _state.value = AuthState.LoggedIn
        // The session is written to storage last, after memory and state are updated.
        store.write(stored)
    }

    @Serializable
    internal data class PasswordRequest(val email: String, val password: String)

    @Serializable
    private data class RefreshRequest(
        @SerialName("refresh_token") val refreshToken: String,
    )

    @Serializable
    internal data class GoTrueToken(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String,
        @SerialName("expires_in") val expiresIn: Long,
    )
}
