/*
 * Turns raw backend values from GaraCard, GaraCandidate and MyGaraOffer into the Italian strings,
 * chip tones and numbers the gare screens show, holding no state of its own. Most wording branches
 * on an Origin worked out by origin/from, so one card always reads as either a structure or a
 * customer request across headline, notes, toasts and statuses. Time helpers take Instants that
 * callers are expected to shift by clockSkewMillis before calling countdown, isUrgent or
 * exclusiveLine. Price helpers form a chain: parseNet reads the typed netto, isAboveMax and
 * listinoNet compare it with the cap, and netFieldText writes a value back into the field.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.GaraCandidate
import it.selvitro.skipper.data.GaraCard
import it.selvitro.skipper.data.MyGaraOffer
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

/**
 * Pure helpers for the gare screens. No Android / no IO, so they
 * stay unit-testable and the screen files stay declarative.
 */
object GareLogic {

    const val LOW_PRICE_TITLE = "Prezzo molto basso"

    enum class Origin { Partner, Customer }

    /**
     * Chip tone for statusLabel: "withdrawn" is shown with Lost, and any unrecognised status falls
     * back to Waiting.
     */
    enum class Tone { Waiting, Sent, Won, Lost }

    /**
     * Only the exact lowercase strings count as explicit, so null, an empty string or "Customer"
     * all fall through to the partner-name check.
     */
    fun origin(raw: String?, partnerName: String?): Origin = when {
        // Explicit value from the backend always wins over the name heuristic.
        raw == "customer" -> Origin.Customer
        raw == "partner" -> Origin.Partner
        // No value: a partner name means a structure request, no name a customer one.
        partnerName.isNullOrEmpty() -> Origin.Customer
        else -> Origin.Partner
    }

    fun from(card: GaraCard): Origin = origin(card.origin, card.partnerName)

    /**
     * Unlike the card overload there is no name fallback here: null or any value other than
     * "customer" gives Partner.
     */
    fun from(offer: MyGaraOffer): Origin =
        if (offer.origin == "customer") Origin.Customer else Origin.Partner

    /** Generic label for the card's origin. */
    fun originLabel(card: GaraCard): String =
        if (from(card) == Origin.Partner) "Gara da struttura" else "Gara da cliente"

    /** Who posted it. Present for structures, null for customer requests. */
    fun title(card: GaraCard): String? = when (from(card)) {
        // A blank or whitespace-only name becomes null, so headline shows only the origin label
        // instead of a dangling " · ".
        Origin.Partner -> card.partnerName?.trim()?.takeIf { it.isNotEmpty() }
        Origin.Customer -> null
    }

    /**
     * The single readable line for a card.
     * Structure: "Gara da struttura · Hotel Milano". Customer: "Gara da cliente".
     */
    fun headline(card: GaraCard): String {
        val t = title(card)
        return if (t != null) "${originLabel(card)} · $t" else originLabel(card)
    }

    fun noteLabel(o: Origin): String = when (o) {
        Origin.Partner -> "Nota della struttura"
        Origin.Customer -> "Nota del cliente"
    }

    /** Section title + subtitle, switched on the origins actually in the list. */
    fun sectionTitle(cards: List<GaraCard>): Pair<String, String> {
        // An empty list gives partners == 0 == size, so the first branch wins and an empty section
        // is titled as structure requests.
        val partners = cards.count { from(it) == Origin.Partner }
        return when {
            partners == cards.size ->
                "Gare da struttura" to "Un hotel o un'agenzia cerca una barca: rispondi entro il tempo sulla card."
            partners == 0 ->
                "Gare da clienti" to "Un cliente cerca una barca: rispondi entro il tempo sulla card."
            else ->
                "Gare aperte" to "Strutture e clienti cercano una barca: rispondi entro il tempo sulla card."
        }
    }

    /** Sheet footnote: tells the skipper exactly what is on their side of the fence. */
    fun sheetFootnote(o: Origin): String = when (o) {
        Origin.Partner ->
            "Vedi solo il tuo netto: il prezzo per l'ospite e la parte della struttura li calcola SelviTro. Se la struttura sceglie la tua barca e l'ospite paga l'acconto, ti arriva la prenotazione come sempre."
        Origin.Customer ->
            "Vedi solo il tuo netto: il prezzo per il cliente lo calcola SelviTro. Se il cliente sceglie la tua barca e paga l'acconto, ti arriva la prenotazione come sempre."
    }

    /**
     * Toast text only; the two branches differ just in who receives the proposal.
     */
    fun sentToast(o: Origin): String =
        if (o == Origin.Partner) "Proposta mandata alla struttura." else "Proposta mandata al cliente."

    fun declineMessage(o: Origin): String = when (o) {
        Origin.Partner ->
            "La gara sparisce dalla lista e la struttura non vedrà le tue barche per questa uscita."
        Origin.Customer ->
            "La gara sparisce dalla lista e il cliente non vedrà le tue barche per questa uscita."
    }

    // --- time: server anchored, device-skew proof ------------------------------

    fun parseInstant(raw: String?): Instant? {
        // Null, empty and whitespace-only input all return null before any parsing is tried.
        if (raw.isNullOrBlank()) return null
        // Instant.parse takes the UTC "Z" form; the second attempt accepts explicit offsets such
        // as "+02:00", and anything else ends as null instead of throwing.
        return runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
    }

    /**
     * server_now − device_now at fetch time. Adding this to every device read
     * keeps the clock on server time when the skipper's phone is minutes fast
     * or slow.
     */
    fun clockSkewMillis(serverNow: String?, deviceNow: Instant): Long {
        // A missing or unreadable server time gives zero skew, so device time is used unchanged.
        // Example: server 12:00:05 against device 12:00:00 gives +5000 ms, which is added to later
        // device reads.
        val server = parseInstant(serverNow) ?: return 0L
        return Duration.between(deviceNow, server).toMillis()
    }

    /** "02:43" or "1:02:43" — null once the deadline has passed. */
    fun countdown(deadline: Instant?, now: Instant): String? {
        if (deadline == null) return null
        // Whole seconds only; sub-second remainders are truncated, and a deadline already reached
        // or passed gives s <= 0 and hence null.
        val s = Duration.between(now, deadline).seconds
        if (s <= 0) return null
        // Example: 9763 s gives h=2, m=42, sec=43 and "2:42:43"; 163 s gives h=0 and the short
        // form "02:43". Locale.ROOT keeps ASCII digits whatever the device locale.
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.ROOT, "%02d:%02d", m, sec)
    }

    /** Last 5 minutes before the deadline. */
    fun isUrgent(deadline: Instant?, now: Instant): Boolean {
        if (deadline == null) return false
        val s = Duration.between(now, deadline).seconds
        // True from 300 s left down to 1 s; at 0 or below the card counts as expired, matching
        // countdown returning null.
        return s in 1..300
    }

    // --- when / what -----------------------------------------------------------

    /** Short human label per slot. null = custom/unknown. */
    fun slotLabel(slot: String?): String? = when (slot) {
        "full_day" -> "Giornata intera"
        "half_day_am" -> "Mezza giornata · mattina"
        "half_day_pm" -> "Mezza giornata · pomeriggio"
        "half_day" -> "Mezza giornata"
        "sunset" -> "Tramonto"
        else -> null
    }

    /** "Sabato 9 maggio" — Italian, no year; the raw value when it doesn't parse. */
    fun dayLabel(isoDay: String): String = runCatching {
        // Expects an ISO yyyy-MM-dd day; any parse failure inside runCatching returns the raw
        // input, so "domani" is shown as is.
        val d = LocalDate.parse(isoDay)
        // Locale.ITALIAN gives lowercase Italian weekday and month names, and the pattern leaves
        // out the year.
        val s = d.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN))
        // Only the first character is capitalised, turning "sabato 9 maggio" into "Sabato 9
        // maggio".
        s.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }.getOrDefault(isoDay)

    /**
     * "Sabato 9 maggio · Giornata intera · dalle 09:00" / "… · 09:00–13:00".
     * Without an end time → "dalle HH:MM".
     */
    fun whenLine(card: GaraCard): String {
        val parts = mutableListOf(dayLabel(card.date))
        slotLabel(card.slot)?.let { parts += it }
        // take(5) trims a server time like "09:00:00" to "09:00"; an empty string counts as no
        // start time, and then no time segment is added at all.
        val start = card.time?.take(5)?.takeIf { it.isNotEmpty() }
        if (start != null) {
            val end = card.endTime?.take(5)?.takeIf { it.isNotEmpty() }
            // With no start time, an end time is ignored. The en dash joins a full range; a
            // missing end gives "dalle 09:00".
            parts += if (end != null) "$start–$end" else "dalle $start"
        }
        return parts.joinToString(" · ")
    }

    fun paxLabel(pax: Int): String = if (pax == 1) "1 persona" else "$pax persone"

    fun modeLabel(mode: String?): String? = when (mode) {
        "private" -> "Barca privata"
        "shared" -> "Tour condiviso"
        else -> null
    }

    /** "X → Y" or "Imbarco a X". Null when neither name is known. */
    fun routeLine(card: GaraCard): String? {
        val from = card.placeName?.trim()?.takeIf { it.isNotEmpty() }
        val to = card.destinationName?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            from != null && to != null -> "$from → $to"
            from != null -> "Imbarco a $from"
            // With only a destination known, the bare name is returned with no prefix.
            to != null -> to
            else -> null
        }
    }

    /** Smallest list_net across candidates, null if all unpriced. */
    fun lowestListNet(card: GaraCard): Double? =
        card.candidates.mapNotNull { it.listNet }.minOrNull()

    /** The candidate preselected in the bid wizard (cheapest priced, else first known). */
    fun defaultCandidate(card: GaraCard): GaraCandidate? {
        // A single candidate is returned even when it has no price; otherwise the cheapest priced
        // one is chosen, then the first, and an empty list gives null.
        if (card.candidates.size == 1) return card.candidates.first()
        return card.candidates
            .filter { it.listNet != null }
            .minByOrNull { it.listNet ?: 0.0 }
            ?: card.candidates.firstOrNull()
    }

    // --- price guide: nudge, never block -----------------------------------

    /**
     * Parse a netto as typed. Accepts "180", "180.50", "180,50", "2.300"
     * (IT thousand separator). Null when empty, not numeric or outside
     * 1 ..< 100000.
     */
    fun parseNet(text: String): Double? {
        // Euro signs and all spaces are removed first, so "€ 1 200" becomes "1200".
        var t = text.trim().replace("€", "").replace(" ", "")
        if (t.isEmpty()) return null
        // With a comma present, every dot is taken as thousand grouping: "2.300,50" becomes
        // "2300.50".
        t = if (t.contains(',')) {
            t.replace(".", "").replace(',', '.')
        } else {
            // Dot followed by exactly three digits to the end = IT thousand
            // grouping ("2.300"), otherwise a plain decimal point.
            val dot = t.lastIndexOf('.')
            // Example: "2.300" has its dot four characters from the end, so it becomes 2300, while
            // "180.50" keeps its dot and reads as 180.5.
            if (dot >= 0 && t.length - dot == 4) t.replace(".", "") else t
        }
        val v = t.toDoubleOrNull() ?: return null
        // Rejects NaN and infinity and anything below 1 or from 100000 up, so "0,50" and "150.000"
        // both give null.
        if (!v.isFinite() || v < 1.0 || v >= 100_000.0) return null
        // Rounds to cents: 180.456 becomes 180.46.
        return Math.round(v * 100) / 100.0
    }

    /** Warning text for a typed net far below the listino. */
    fun lowPriceMessage(net: Double, minNet: Double?): String {
        // The second clause only appears when a minimum net is known.
        val guide = if (minNet != null) {
            "Hai scritto ${euro(net)}: è molto sotto il tuo listino (sotto ${euro(minNet)} lo segnaliamo sempre)."
        } else {
            "Hai scritto ${euro(net)}: è molto sotto il tuo listino."
        }
        // The closing sentence is always appended, so the user is told the price will be sent
        // unchanged if they confirm.
        return "$guide Se confermi, la proposta parte a questo prezzo."
    }

    // --- send outcomes -----------------------------------------------------

    /**
     * Human text for a POST refusal. Prefers the server's message, falls back
     * by type code so a missing body still reads naturally.
     */
    fun refusalText(code: String?, serverMessage: String?): String {
        // Any non-empty server message is shown verbatim and the code is ignored; a null or
        // unknown code gives the generic retry line.
        if (!serverMessage.isNullOrEmpty()) return serverMessage
        return when (code) {
            "not_eligible" -> "Questa barca non può partecipare a questa gara."
            "closed", "not_found" -> "La gara è chiusa: è già stata scelta un'altra proposta o il tempo è finito."
            "unavailable" -> "La barca non è più libera in quella fascia."
            "invalid_params" -> "Controlla il prezzo e riprova."
            "unpriced" -> "Questa barca non ha un listino per questa uscita: scrivi tu il netto con «Cambia prezzo»."
            else -> "Proposta non inviata, riprova."
        }
    }

    // --- net cap: the customer's price is the ceiling ----------------------

    /** "Netto massimo xx €" label for the sheet, null when there is no cap. */
    fun maxNetLine(maxNet: Double?): String? =
        if (maxNet != null && maxNet > 0) "Netto massimo ${euro(maxNet)}" else null

    /** True when the net, rounded to cents, is above a positive cap. */
    fun isAboveMax(net: Double, maxNet: Double?): Boolean =
        maxNet != null && maxNet > 0 && Math.round(net * 100) > Math.round(maxNet * 100)

    /**
     * The price the sheet proposes for a candidate: the list net, clamped to
     * the cap when it is above it. Null stays null.
     */
    fun listinoNet(listNet: Double?, maxNet: Double?): Double? {
        // An unpriced candidate stays null rather than being given the cap as its price.
        val list = listNet ?: return null
        // Comparison is in cents through isAboveMax, so a list net of 250 with a cap of 200
        // proposes 200, while 200.004 against 200 is left as is. A cap of zero or below never
        // clamps.
        return if (maxNet != null && isAboveMax(list, maxNet)) maxNet else list
    }

    /** Note shown when the net is above the cap. */
    fun capMessage(maxNet: Double): String =
        "Per questa richiesta il netto massimo è ${euro(floor(maxNet))}: " +
        "il prezzo per il cliente è già fissato."

    /** Candidate-list note: the unit's listino is above the cap. */
    fun listOverMaxText(maxNet: Double): String =
        "Il tuo listino supera il massimo: proponi ${euro(maxNet)}."

    /** Static footnote of the sheet: states the contract, not an error. */
    fun capFootnote(maxNet: Double, origin: Origin): String =
        if (origin == Origin.Partner) {
            "La struttura ha già fissato il prezzo per l'ospite: puoi chiedere fino a ${euro(maxNet)} netti."
        } else {
            "Il prezzo per il cliente è già fissato: puoi chiedere fino a ${euro(maxNet)} netti."
        }

    /**
     * Text when the server blocks an over-cap price: the server's own message
     * when it sent one, otherwise the cap note.
     */
    fun aboveCapText(serverMessage: String?, maxNet: Double?): String {
        // The server message wins; without one, a known cap gives capMessage, which floors it, so
        // a cap of 199.9 is quoted as 199.
        if (!serverMessage.isNullOrEmpty()) return serverMessage
        return if (maxNet != null) capMessage(maxNet)
        else "Il netto supera il massimo di questa gara."
    }

    // --- prefill: the unit's own price replaces the guide ------------------

    /**
     * The field text for a price: whole numbers without the ".0",
     * decimals with a comma (IT).
     */
    fun netFieldText(net: Double): String =
        if (net % 1.0 == 0.0) net.toLong().toString()
        else String.format(Locale.ROOT, "%.2f", net).replace('.', ',')

    /** Status-chip text and tone for an offer status. */
    fun statusLabel(status: String, origin: Origin = Origin.Partner): Pair<String, Tone> = when (status) {
        "sent_to_guest" -> (if (origin == Origin.Partner) "Mandata all'ospite" else "Scelta dal cliente") to Tone.Sent
        "pending" -> (if (origin == Origin.Partner) "In attesa della struttura" else "In attesa del cliente") to Tone.Waiting
        "won" -> "Vinta" to Tone.Won
        "lost" -> "Persa" to Tone.Lost
        "withdrawn" -> "Ritirata" to Tone.Lost
        // Unknown statuses are shown as waiting.
        else -> "In attesa" to Tone.Waiting
    }

    /**
     * Map the backend's loss-reason code to one readable line. Free-text
     * values pass through unchanged; unknown codes get a generic line so a
     * raw identifier is never shown.
     */
    fun lossReasonText(reason: String?, origin: Origin = Origin.Partner): String? {
        // Null, empty or blank reasons give null, so no loss line is shown.
        val r = reason?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val who = if (origin == Origin.Partner) "La struttura" else "Il cliente"
        // Codes are matched after trimming, and Italian and English codes with the same meaning
        // share a branch.
        return when (r) {
            "prezzo", "price" -> "$who ha scelto una proposta a un prezzo più basso."
            "veicolo", "other_chosen" -> "$who ha scelto un'altra barca."
            "altra_offerta" -> "$who ha scelto un'altra proposta."
            "cliente_rinuncia" -> if (origin == Origin.Partner) "L'ospite ha rinunciato." else "Il cliente ha rinunciato."
            "cliente_non_paga" -> if (origin == Origin.Partner) "L'ospite non ha pagato l'acconto in tempo." else "Il cliente non ha pagato l'acconto in tempo."
            "gara_chiusa", "expired" -> "La gara è stata chiusa prima che la tua proposta arrivasse."
            "gara_modificata" -> "La richiesta è cambiata e le proposte sono decadute."
            // Text with spaces is already a sentence.
            else -> if (r.contains(' ')) r else "$who ha scelto un'altra proposta."
        }
    }

    /** "Solo per te fino alle ..." — present only while the exclusive window is open. */
    fun exclusiveLine(raw: String?, now: Instant): String? {
        // An unparseable timestamp hides the line.
        val until = parseInstant(raw) ?: return null
        // The window must end strictly after now; at the exact instant it has closed.
        if (!until.isAfter(now)) return null
        // Always formatted in Europe/Rome, so a phone set to another time zone still shows Italian
        // local time.
        val hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Rome")).format(until)
        return "Solo per te fino alle $hhmm, poi la vedono anche gli altri."
    }
}
