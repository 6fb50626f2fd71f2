/*
 * Tests SkipperAuthStore's refresh rules with a clock fixed at now and a MemorySessionStore whose
 * session expires ms after it. A token far from expiry is served from memory, and one within the
 * leeway is refreshed and saved with the email kept. Concurrent refreshes share one request, and a
 * rejected refresh signs out.
 */
package it.selvitro.skipper.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Test
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class SkipperAuthStoreTest {
    private val server = MockWebServer().apply { start() }
    private val now = 1_000_000L

    private fun storeExpiringIn(ms: Long): Pair<SkipperAuthStore, MemorySessionStore> {
        val sessions = MemorySessionStore(SkipperStoredSession("old", "r-old", now + ms, "op@example.it"))
        val base = server.url("/").toString().trimEnd('/')
        return SkipperAuthStore(sessions, gotrueBaseUrl = base, now = { now }) to sessions
    }

    @After fun stop() = server.shutdown()

    @Test fun `a token outside the leeway is served from memory`() = runBlocking {
        // Ten minutes is outside the leeway and 30 seconds, in the next test, is inside it, so the
        // leeway lies between the two.
        val (auth, _) = storeExpiringIn(10 * 60_000L)
        assertEquals("old", auth.refreshIfNeeded())
        assertEquals(0, server.requestCount)
    }

    @Test fun `a token inside the leeway is refreshed and stored`() = runBlocking {
        val (auth, sessions) = storeExpiringIn(30_000L)
        server.enqueue(tokenReply("new"))
        assertEquals("new", auth.refreshIfNeeded())
        val request = server.takeRequest()
        assertEquals("refresh_token", request.requestUrl?.queryParameter("grant_type"))
        assertEquals("new", sessions.saved?.accessToken)
        assertEquals("op@example.it", sessions.saved?.email)
    }

    @Test fun `concurrent callers share one refresh`() = runBlocking {
        val (auth, _) = storeExpiringIn(0)
        // The 300 ms body delay keeps the first refresh in flight while the other three callers
        // arrive, so only one request reaches the server.
        server.enqueue(tokenReply("shared").setBodyDelay(300, TimeUnit.MILLISECONDS))
        val tokens = (1..4).map { async(kotlinx.coroutines.Dispatchers.IO) { auth.refresh() } }.awaitAll()
        assertEquals(listOf("shared"), tokens.distinct())
        assertEquals(1, server.requestCount)
    }

    @Test fun `a rejected refresh signs out`() = runBlocking {
        val (auth, sessions) = storeExpiringIn(0)
        server.enqueue(MockResponse().setResponseCode(401))
        // After the rejection the state is LoggedOut and the saved session is cleared rather than
        // kept.
        assertFailsWith<AuthException.SessionExpired> { auth.refresh() }
        assertEquals(AuthState.LoggedOut, auth.state.value)
        assertNull(sessions.saved)
    }
}
