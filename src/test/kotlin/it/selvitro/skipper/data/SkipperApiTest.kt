/*
 * Tests SkipperApi against a MockWebServer that serves the replies queued by reply and tokenReply
 * in order, with auth and api sharing one base URL. It covers the single refresh and retry after a
 * 401, the mapping of error statuses to exceptions, operator faults, and the rule for which URLs
 * get the bearer token.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.OkResponse
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SkipperApiTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The trailing slash is trimmed so the base joins cleanly with relative paths such as
     * api/skipper-app/ping.
     */
    private val base = server.url("/").toString().trimEnd('/')
    /**
     * An expiry of Long.MAX_VALUE keeps the token fresh, so a refresh happens only when a 401 asks
     * for it.
     */
    private val sessions = MemorySessionStore(SkipperStoredSession("a1", "r1", Long.MAX_VALUE))
    private val api = SkipperApi(SkipperAuthStore(sessions, gotrueBaseUrl = base), baseUrl = base)

    @After fun stop() = server.shutdown()

    private fun reply(code: Int, body: String = "{}") =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private suspend fun ping() = api.request("api/skipper-app/ping", OkResponse.serializer())

    /**
     * The queue order is the expected exchange: the 401, then the GoTrue token reply, then the
     * reply to the retried call.
     */
    @Test fun `a 401 refreshes once and retries with the new token`() = runBlocking {
        reply(401)
        server.enqueue(tokenReply("a2"))
        reply(200, """{"ok":true}""")
        assertTrue(ping().ok)
        // takeRequest returns requests in the order they arrived, so these three lines check the
        // first call, the refresh and the retry in turn.
        assertEquals("Bearer a1", server.takeRequest().getHeader("Authorization"))
        assertEquals("/auth/v1/token?grant_type=refresh_token", server.takeRequest().path)
        assertEquals("Bearer a2", server.takeRequest().getHeader("Authorization"))
    }

    @Test fun `a second 401 gives Unauthorized`() = runBlocking {
        reply(401)
        server.enqueue(tokenReply("a2"))
        reply(401)
        assertFailsWith<SkipperApiException.Unauthorized> { ping() }
        // There are three requests, not five: after the retry's 401, no second refresh is tried.
        assertEquals(3, server.requestCount)
    }

    @Test fun `a refresh that fails after a 401 gives Unauthorized, for both kinds of request`() = runBlocking<Unit> {
        reply(401)
        // A 503 from the refresh endpoint still surfaces as Unauthorized, not as a server error.
        reply(503)
        assertFailsWith<SkipperApiException.Unauthorized> { ping() }
        reply(401)
        reply(503)
        assertFailsWith<SkipperApiException.Unauthorized> { api.operatorRequest("api/skipper-app/gare", OkResponse.serializer()) }
    }

    @Test fun `error statuses map to their exceptions`() = runBlocking {
        reply(404, """{"message":"Barca non trovata"}""")
        assertEquals("Barca non trovata", assertFailsWith<SkipperApiException.NotFound> { ping() }.message)
        // The same 422 status gives NotReady when error is not_ready, with missing read from the
        // body, and Validation otherwise.
        reply(422, """{"error":"not_ready","missing":["foto"]}""")
        assertEquals(listOf("foto"), assertFailsWith<SkipperApiException.NotReady> { ping() }.missing)
        reply(422, """{"message":"Data non valida"}""")
        assertEquals("Data non valida", assertFailsWith<SkipperApiException.Validation> { ping() }.message)
        reply(429)
        assertFailsWith<SkipperApiException.RateLimited> { ping() }
        reply(503, "down")
        assertEquals(503, assertFailsWith<SkipperApiException.Server> { ping() }.code)
    }

    @Test fun `operator faults carry the server's fields`() = runBlocking {
        // minNet comes from the body's number field, next to the error code and the HTTP status.
        reply(422, """{"error":"under_min","message":"Sotto il minimo","minNet":120.0}""")
        val fault = assertFailsWith<OperatorApiFault> { api.operatorRequest("api/skipper-app/gare", OkResponse.serializer()) }
        assertEquals(422, fault.status)
        assertEquals("under_min", fault.code)
        assertEquals(120.0, fault.minNet)
    }

    @Test fun `the bearer goes only to the api's own site`() {
        val apiBase = "https://www.example.it".toHttpUrl()
        // A host without the www prefix of the api's host still gets the bearer over https. Plain
        // http on the same host does not, and neither does another domain.
        assertTrue(sendsBearerTo("https://example.it/v/1.pdf".toHttpUrl(), apiBase))
        assertFalse(sendsBearerTo("http://www.example.it/v/1.pdf".toHttpUrl(), apiBase))
        assertFalse(sendsBearerTo("https://files.other.it/v/1.pdf".toHttpUrl(), apiBase))
    }
}
