/*
 * Each failure of a skipper API call maps to one subclass carrying a message ready to show the
 * operator. Because the hierarchy is sealed, callers can match every case and display `message` as
 * it is.
 */
package it.selvitro.skipper.data

/**
 * Errori tipizzati delle chiamate all'API skipper, con messaggio pronto per l'operatore.
 */
sealed class SkipperApiException(message: String) : Exception(message) {
    class Unauthorized : SkipperApiException("Sessione scaduta, effettua di nuovo l'accesso.")
    class Forbidden : SkipperApiException("Non sei autorizzato a questa azione.")
    class NotFound(message: String? = null) : SkipperApiException(message ?: "Risorsa non trovata.")
    class Validation(message: String) : SkipperApiException(message)
    class NotReady(message: String, val missing: List<String>) : SkipperApiException(message)
    class RateLimited : SkipperApiException("Troppe richieste, riprova tra poco.")
    /**
     * When the server sends no readable error text, the message falls back to the status code,
     * e.g. code 500 gives "Errore server (500).".
     */
    class Server(val code: Int, val payloadText: String?) :
        SkipperApiException(payloadText ?: "Errore server ($code).")
    class Decoding : SkipperApiException("Errore nella lettura della risposta.")
    class Offline : SkipperApiException("Nessuna connessione a internet.")
}
