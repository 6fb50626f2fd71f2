/*
 * Builds the shared auth store from a lazily invoked factory, then builds the API on top of that
 * store; both getters throw IllegalArgumentException until init has run.
 */
package it.selvitro.skipper

import it.selvitro.skipper.data.SessionStore
import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.SkipperAuthStore

/**
 * Service locator minimale: lo store di autenticazione e l'API condivisi.
 * [init] ha effetto solo alla prima chiamata.
 */
object SkipperAppGraph {
    private var authStore: SkipperAuthStore? = null
    private var skipperApi: SkipperApi? = null

    val auth: SkipperAuthStore
        get() = requireNotNull(authStore) { "SkipperAppGraph.init(store) non chiamato" }
    val api: SkipperApi
        get() = requireNotNull(skipperApi) { "SkipperAppGraph.init(store) non chiamato" }

    fun init(store: () -> SessionStore) {
        // Repeat calls return before the factory is invoked, so it runs at most once.
        if (authStore != null) return
        val auth = SkipperAuthStore(store())
        authStore = auth
        skipperApi = SkipperApi(auth)
    }
}
