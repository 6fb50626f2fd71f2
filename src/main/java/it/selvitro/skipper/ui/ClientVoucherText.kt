/*
 * Builds the Italian display strings for the client sheet and voucher screens from raw API values:
 * HTTP fault codes, language codes, ISO date strings, service history items, voucher sends and
 * versions. Plain dates are read without any zone conversion, while full timestamps go through a
 * shared parser and are shown in the Rome time zone. Every formatter returns a placeholder or null
 * instead of throwing when its input is missing or unparseable. The methods share only the
 * immutable day and month tables and the zone.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ClientServiceItem
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.VoucherState
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale

/**
 * Testi italiani del voucher e della scheda cliente: messaggi di errore,
 * etichette, date e righe di stato.
 */
object ClientVoucherText {

    /** Lingue del voucher — l'ordine del picker (inglese prima). */
    val locales = listOf("en", "it", "de", "fr", "es")

    /**
     * Indexed by ISO day of week minus one, so Monday (value 1) maps to index 0 and Sunday (value
     * 7) maps to index 6.
     */
    private val days = listOf("lun", "mar", "mer", "gio", "ven", "sab", "dom")
    /**
     * Indexed by month value minus one; the same table serves every formatter below.
     */
    private val months = listOf("gen", "feb", "mar", "apr", "mag", "giu", "lug", "ago", "set", "ott", "nov", "dic")

    /**
     * Applied only to timestamps parsed by instant; plain calendar dates are never shifted.
     */
    private val rome = ZoneId.of("Europe/Rome")

    /**
     * Messaggio umano di un fault: i 422/404 usano il messaggio grezzo (o il codice),
     * il 404 senza testo diventa «Non trovato fra i tuoi».
     * [emailMissing] = manca l'email del cliente → il 422 chiede l'email.
     */
    fun faultMessage(status: Int, code: String?, message: String?, emailMissing: Boolean = false): String {
        // An empty message counts as absent, so the built-in fallback texts below still apply.
        val msg = message?.takeIf { it.isNotEmpty() }
        // Branches are checked in order, so each specific status and code pair must stay above the
        // generic branch for the same status. For example, 429 with too_many_sends returns its own
        // text before the plain 429 line.
        return when {
            status == 409 && code == "versione_superata" ->
                "Il voucher è stato modificato da un altro dispositivo: lo ricarico."
            status == 409 && code == "service_not_sendable" ->
                msg ?: "Questa uscita non è confermata o è stata cancellata: il voucher non si può inviare."
            status == 503 && code == "migration_pending" ->
                msg ?: "Funzione in arrivo: aggiornamento del database in corso."
            status == 503 && code == "operator_profile_missing" ->
                "Manca il nome della tua azienda: completalo nel Profilo pubblico, poi invia il voucher."
            status == 503 && code == "link_unavailable" ->
                "Il link del voucher non è disponibile adesso: riprova tra poco."
            status == 429 && code == "too_many_sends" ->
                msg ?: "Troppe email per questa uscita nell'ultima ora: riprova più tardi."
            status == 429 -> "Troppe richieste, riprova tra poco."
            // Checked before any code test, so every 422 raised with emailMissing asks for the
            // email, whatever its code.
            status == 422 && emailMissing -> "Manca l'email del cliente: scrivila qui sotto e invia di nuovo."
            status == 422 && code == "email non valida" -> "Email non valida."
            // The fallback chain is message, then code, then a fixed text. A 404 with neither
            // gives "Non trovato fra i tuoi."; a 422 with only code "x" gives "x".
            status == 422 || status == 404 ->
                msg ?: code ?: (if (status == 404) "Non trovato fra i tuoi." else "Dati non validi.")
            status == 423 -> msg ?: "Questo campo è bloccato: si cambia dall'uscita."
            status == 403 -> "Non sei autorizzato a questa azione."
            else -> msg ?: "Errore del server ($status)."
        }
    }

    /** Etichetta leggibile di una lingua del voucher (inglese se sconosciuta). */
    fun localeLabel(code: String?): String = when (code) {
        "it" -> "🇮🇹 Italiano"
        "en" -> "🇬🇧 Inglese"
        "de" -> "🇩🇪 Tedesco"
        "fr" -> "🇫🇷 Francese"
        "es" -> "🇪🇸 Spagnolo"
        else -> "🇬🇧 Inglese"
    }

    /** Tag cliente abituale — nessuno sotto 2 uscite. */
    fun regularTag(services: Int): String? =
        if (services >= 2) "Cliente abituale · $services uscite con te" else null

    /** Valutazione media con la virgola italiana. */
    fun ratingLabel(rating: ClientSheet.Rating?): String =
        rating?.let { String.format(Locale.ROOT, "%.1f ★", it.average).replace('.', ',') } ?: "—"

    /** Importo in euro, formattato come nella schermata dell'uscita. */
    fun euro(value: Double): String = it.selvitro.skipper.ui.euro(value)

    /**
     * Keeps the first ten characters, the yyyy-MM-dd part, so a full date-time string parses as
     * its own calendar day with no zone shift. Any parse failure yields null.
     */
    private fun calendarDay(value: String?): LocalDate? {
        if (value == null) return null
        return runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
    }

    /** "Sab 4 lug · 09:00". */
    fun dayTime(date: String?, time: String?): String {
        // A null or unreadable date gives the placeholder instead of a day.
        val d = calendarDay(date) ?: return "Data da definire"
        // The tables are lowercase, so only the leading day abbreviation is capitalised.
        val stamp = "${days[d.dayOfWeek.value - 1]} ${d.dayOfMonth} ${months[d.monthValue - 1]}"
            .replaceFirstChar { it.uppercase() }
        return if (time.isNullOrEmpty()) stamp else "$stamp · $time"
    }

    /**
     * Tries the strict instant form first and then the offset form. Anything neither accepts
     * becomes null.
     */
    private fun instant(iso: String?): Instant? = iso?.let {
        runCatching { Instant.parse(it) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull()
    }

    /** "4 lug 15:30" nel fuso di Roma. */
    fun dateTime(iso: String?): String? {
        // Null when the timestamp is missing or unparseable. %02d pads both fields, so 9 hours and
        // 5 minutes print as 09:05.
        val z = instant(iso)?.atZone(rome) ?: return null
        return "${z.dayOfMonth} ${months[z.monthValue - 1]} %02d:%02d".format(z.hour, z.minute)
    }

    /** "4 lug" nel fuso di Roma. */
    fun shortDate(iso: String?): String? {
        val z = instant(iso)?.atZone(rome) ?: return null
        return "${z.dayOfMonth} ${months[z.monthValue - 1]}"
    }

    /** Mese, giorno e anno della riga di cronologia. */
    fun historyDateParts(date: String?): HistoryDate? {
        // Each part is a separate string so the history row can lay them out independently.
        val d = calendarDay(date) ?: return null
        return HistoryDate(months[d.monthValue - 1], "${d.dayOfMonth}", "${d.year}")
    }

    /**
     * La riga voucher di un'uscita in cronologia: ultimo invio, canale e apertura.
     * L'etichetta dipende dalla provenienza dell'uscita (source).
     */
    fun voucherLine(item: ClientServiceItem): String {
        // The source value "bk" switches both the voucher name here and the subtitle wording in
        // historySubtitle.
        val isBkBooking = item.source == "bk"
        val name = if (isBkBooking) "Voucher SelviTro" else "Voucher"
        // There are three outcomes: no voucher, saved but with no readable send time, and sent.
        val v = item.voucher ?: return "Voucher non ancora inviato"
        val sent = shortDate(v.lastSentAt)
            ?: return "$name salvato, non ancora inviato"
        // Any channel other than "whatsapp", including null, is described as email.
        var line = "$name inviato il $sent ${if (v.lastChannel == "whatsapp") "su WhatsApp" else "per email"}"
        shortDate(v.openedAt)?.let { line += " · aperto il $it" }
        return line
    }

    /** Sottotitolo uscita nella cronologia. */
    fun historySubtitle(item: ClientServiceItem): String {
        // The source label is always the first part, so the joined result is never empty.
        val parts = mutableListOf(
            if (item.source == "bk") "Prenotazione SelviTro" else "Uscita tua",
        )
        item.refCode?.takeIf { it.isNotEmpty() }?.let { parts += it }
        // Only checks that lastSentAt is non-null; it is not parsed here, unlike in voucherLine.
        if (item.voucher?.lastSentAt != null) parts += "voucher inviato"
        return parts.joinToString(" · ")
    }

    /** Stato leggibile di un'uscita in cronologia. */
    fun historyStatus(item: ClientServiceItem): String = when (item.status) {
        "done" -> "completato"
        "cancelled" -> if (item.cancelledByClient) "disdetta dal cliente" else "annullata"
        "upcoming" -> "in programma"
        else -> item.status
    }

    data class HistoryDate(val month: String, val day: String, val year: String)

    data class ContactLine(val title: String, val detail: String)

    /** I contatti diretti con il cliente, dal più recente. */
    fun contactLines(c: ClientSheet.LastContact): List<ContactLine> = buildList {
        /**
         * A contact whose timestamp does not parse is skipped. Each line is paired with its
         * instant for sorting, and the instant is dropped after sorting.
         */
        instant(c.whatsappAt)?.let { add(it to ContactLine("WhatsApp dal tuo numero", dateTime(c.whatsappAt) ?: "")) }
        instant(c.callAt)?.let { add(it to ContactLine("Chiamata dal tuo numero", dateTime(c.callAt) ?: "")) }
        instant(c.emailAt)?.let {
            val base = dateTime(c.emailAt) ?: ""
            // The opening time is appended only when emailOpenedAt parses.
            val opened = dateTime(c.emailOpenedAt)
            val detail = opened?.let { o -> "$base · aperta il $o" } ?: base
            add(it to ContactLine("Email voucher", detail))
        }
    }.sortedByDescending { it.first }.map { it.second }

    /**
     * Una riga-stato per canale: conta il primo invio del canale in [sends].
     */
    fun channelStatus(sends: List<VoucherState.Send>, channel: String): String {
        // Takes the first entry for the channel in list order. If there is no entry, or its sentAt
        // cannot be read, the result is "mai inviato".
        val last = sends.firstOrNull { it.channel == channel } ?: return "mai inviato"
        val day = shortDate(last.sentAt) ?: return "mai inviato"
        // WhatsApp sends report only the opening day; error and openedAt are not consulted.
        if (channel == "whatsapp") return "aperto in WhatsApp il $day"
        return when {
            // An error wins over an open time, so a failed send is never reported as opened.
            last.error != null -> "non partito il $day"
            shortDate(last.openedAt) != null -> "aperto il ${shortDate(last.openedAt)}"
            else -> "inviato il $day"
        }
    }

    /** Riga di un invio del voucher. */
    fun sendLine(send: VoucherState.Send): String {
        // A missing recipient is shown as the generic word for the client.
        val to = send.to ?: "cliente"
        if (send.channel == "whatsapp") return "WhatsApp aperto dal tuo telefono per $to"
        if (send.error != null) return "email a $to non partita (${send.error})"
        dateTime(send.openedAt)?.let { return "email a $to · aperta il $it" }
        return "email a $to"
    }

    /** Riga di una versione del voucher con i campi cambiati. */
    fun versionLine(version: VoucherState.Version): String {
        // An empty change list is read as the initial creation rather than an edit.
        if (version.changed.isEmpty()) return "creato da te"
        // Keys unknown to fieldName appear under their raw name.
        val names = version.changed.joinToString(", ") { fieldName(it) }
        return "versione ${version.version} · cambiati $names"
    }

    /** Nome leggibile di un campo del voucher. */
    fun fieldName(key: String): String = when (key) {
        "itinerary" -> "itinerario"
        "crewName" -> "skipper"
        "vehicleId" -> "barca"
        "driverId" -> "autista"
        "pax" -> "passeggeri"
        "pickup" -> "imbarco"
        "dropoff" -> "rientro"
        "locale" -> "lingua"
        "childSeat" -> "seggiolino"
        "date" -> "data"
        "time" -> "ora"
        "noteToClient" -> "nota al cliente"
        else -> key
    }

    /**
     * Etichetta del bottone unico d'invio: il verbo seguito dai canali scelti,
     * es. «Invia (email + WhatsApp)».
     */
    fun primaryLabel(hasEdits: Boolean, email: Boolean, whatsapp: Boolean): String {
        // The channel order is fixed, email first and then WhatsApp, whatever order the user picks
        // them in.
        val channels = listOfNotNull(
            if (email) "email" else null,
            if (whatsapp) "WhatsApp" else null,
        )
        // With no channel selected, the label asks the user to pick one and the edit state is
        // ignored.
        if (channels.isEmpty()) return "Scegli dove inviarlo"
        val verb = if (hasEdits) "Salva le modifiche e invia" else "Invia"
        return "$verb (${channels.joinToString(" + ")})"
    }
}
