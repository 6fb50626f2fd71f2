/*
 * Closed set of authentication failures, each with a fixed Italian user-facing message, so a
 * `when` over the subclasses can be exhaustive.
 */
package it.selvitro.skipper.data

sealed class AuthException(message: String) : Exception(message) {
    class NotAuthenticated : AuthException("Non autenticato.")
    class InvalidCredentials : AuthException("Email o password non validi.")
    class SessionExpired : AuthException("Sessione scaduta, effettua di nuovo l'accesso.")
    /**
     * Keeps the status code for callers; the message never includes it.
     */
    class ServerUnavailable(val code: Int) : AuthException("Servizio di autenticazione non disponibile, riprova.")
    class TooManyAttempts : AuthException("Troppi tentativi di accesso: aspetta qualche minuto e riprova. La password non è il problema.")
}
