/*
 * Support for the screen tests: the backend stand-in started in-process, and the app's own
 * clients signed in against it with the demo account.
 */
package it.selvitro.skipper

import it.selvitro.skipper.data.MemorySessionStore
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore
import it.selvitro.skipper.data.SkipperConfig
import it.selvitro.skipper.stubs.DEMO_EMAIL
import it.selvitro.skipper.stubs.DEMO_PASSWORD
import it.selvitro.skipper.stubs.StandIn
import kotlinx.coroutines.runBlocking
import java.io.Closeable

/** A fresh stand-in with its own state, and the app's api signed in to it as the demo operator. */
class SignedInBackend : Closeable {
    val standIn = StandIn.start()
    val base = "http://127.0.0.1:${standIn.port}"
    val auth = SkipperAuthStore(MemorySessionStore(), gotrueBaseUrl = base)
    val api = SkipperApi(auth, baseUrl = base)

    init {
        runBlocking { auth.login(DEMO_EMAIL, DEMO_PASSWORD) }
    }

    override fun close() = standIn.stop()
}

/**
 * The stand-in behind SkipperAppGraph, for tests of Application itself: surefire points
 * skipper.apiBase at a free port, and the graph's session store lives in memory.
 */
object AppBackend {
    val standIn: StandIn by lazy {
        StandIn.start(SkipperConfig.apiBase.substringAfterLast(':').toInt()).also {
            SkipperAppGraph.init { MemorySessionStore() }
        }
    }
}
