/*
 * Holds Italian UI text and small pure decisions for the boat and tour instant-booking toggles.
 * needsConfirmation decides whether the dialog built by confirmTitle and confirmMessage is needed.
 * After a failed toggle, isNotReady and errorMessage pick what to show. shouldRemind combines the
 * server settings with a dismissal flag stored under REMINDER_FLAG.
 */
package it.selvitro.skipper.data

/**
 * Vendita immediata: pure, platform-agnostic helpers for the boat/tour instant-booking
 * toggles — the confirm-on-activate gate, the plain-language copy and the error mapping.
 *
 * Activating a toggle requires a confirmation; deactivating does not.
 */
internal object DirectBookingLogic {

    /**
     * stateLine picks between ON_LINE and OFF_LINE. NOT_READY_LINE is separate text for the
     * not-ready state.
     */
    const val ON_LINE = "Attiva: i clienti e le strutture partner prenotano e pagano subito, senza chiederti conferma."
    const val OFF_LINE = "Spenta: ogni richiesta ti arriva come gara o richiesta da confermare."
    const val NOT_READY_LINE =
        "Non ancora disponibile: la vendita immediata si potr\u00e0 attivare a breve. Intanto ogni richiesta ti arriva da confermare."

    /** Fallback explanation of what the toggle does. */
    const val FALLBACK_EXPLANATION =
        "Se attivi la prenotazione diretta, i clienti e le strutture partner possono prenotare e pagare subito la tua " +
            "barca o il tuo tour nelle date libere, senza chiederti conferma. Se resta spenta, ogni richiesta arriva a te " +
            "(o in gara) e confermi tu."

    /** Reminder card copy, shown while a toggle is off. */
    const val REMINDER_TITLE = "Vendita immediata spenta"
    const val REMINDER_ACTION = "Attiva"

    /** Persisted key for the "reminder dismissed" flag. */
    const val REMINDER_FLAG = "direct-booking-reminder-dismissed"

    /** Human on/off line for the live status card (both verticals use the same wording). */
    fun stateLine(on: Boolean): String = if (on) ON_LINE else OFF_LINE

    /** True only when flipping off→on needs the owner's "are you sure?" confirmation. */
    fun needsConfirmation(old: Boolean, new: Boolean): Boolean = !old && new

    /** Confirm-dialog title. */
    fun confirmTitle(v: DirectVertical): String = "Attivare la vendita immediata per ${v.withArticle}?"

    /** Confirm-dialog body: consequence + pricing + availability duty. */
    fun confirmMessage(v: DirectVertical): String =
        "Sei sicuro? Da adesso i clienti e le strutture partner potranno prenotare e pagare subito ${v.subject} " +
            "nelle date libere, senza chiederti conferma. Verrai pagato alle condizioni del tuo listino: tieni aggiornati " +
            "prezzi e calendario, perch\u00e9 ogni data libera si pu\u00f2 vendere. Puoi spegnerla quando vuoi."

    /** True when the server refused with 503 (feature not ready yet). */
    fun isNotReady(e: Throwable): Boolean = e is SkipperApiException.Server && e.code == 503

    /** Owner-facing message for a failed toggle (no codes). */
    fun errorMessage(e: Throwable): String = when {
        e is SkipperApiException.Offline -> "Nessuna connessione a internet: impostazione non salvata."
        e is SkipperApiException.Unauthorized -> "Sessione scaduta, effettua di nuovo l'accesso."
        e is SkipperApiException.Forbidden -> "Il tuo account non può ancora cambiare questa impostazione."
        e is SkipperApiException.RateLimited -> "Troppe modifiche in poco tempo, riprova tra un minuto."
        isNotReady(e) -> "Non ancora disponibile."
        else -> "Impostazione non salvata, riprova tra poco."
    }

    /**
     * Whether the reminder card should show: at least one vertical is still off and the owner
     * has not dismissed the reminder.
     */
    fun shouldRemind(settings: DirectBookingSettings?, dismissed: Boolean): Boolean =
        !dismissed && settings != null && settings.anyOff
}
