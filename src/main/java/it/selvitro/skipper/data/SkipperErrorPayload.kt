package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Body JSON di una risposta di errore.
 *  - `missing`: chiavi richieste mancanti.
 */
@Serializable
data class SkipperErrorPayload(
    val error: String? = null,
    val message: String? = null,
    val missing: List<String> = emptyList()
) {
    /** Testo da mostrare all'utente (preferisce `message` quando presente). */
    val text: String?
        get() = message?.takeIf { it.isNotEmpty() } ?: error
}
