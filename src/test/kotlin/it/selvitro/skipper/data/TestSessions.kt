/*
 * Test helpers for the data layer: an in-memory session store and a GoTrue token reply.
 */
package it.selvitro.skipper.data

import okhttp3.mockwebserver.MockResponse

/** A session store held in memory. */
class MemorySessionStore(var saved: SkipperStoredSession? = null) : SessionStore {
    override fun read() = saved
    override fun write(session: SkipperStoredSession) { saved = session }
    override fun clear() { saved = null }
}

/** A GoTrue token reply with [access] as access token. */
fun tokenReply(access: String) = MockResponse().setBody(
    """{"access_token":"$access","refresh_token":"r-$access","expires_in":3600,"token_type":"bearer"}""",
)
