/*
 * Turns server chat payloads from the admin, booking and customer threads into one
 * SkipperChatMessage shape, with sender labels and a display style. It also supplies the helpers
 * the chat screen and inbox rely on: merging batches by id, finding the read-tick cursor, trimming
 * drafts, and building Italian summary and badge strings. Every timestamp goes through the private
 * parse helper and the Europe/Rome zone declared at the bottom, so day boundaries follow Rome's
 * calendar, not the device's. The object holds no mutable state.
 */
package it.selvitro.skipper.data

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure mapping, ordering and formatting helpers for Skipper chat.
 *
 * The data layer dedupes and orders, the composable only paints strings.
 */
object SkipperChatLogic {

    /** Header copy for the SelviTro admin conversation. */
    const val ADMIN_TITLE = "SelviTro"
    const val ADMIN_SUBTITLE = "Assistenza e operazioni"

    /** Maximum length of an outgoing chat message. */
    const val MAX_LENGTH = 2000

    /** Fallback sender label when a customer message carries no name. */
    const val CUSTOMER_LABEL = "Cliente"

    /** Notice shown when the booking chat can no longer be written to. */
    const val BOOKING_CLOSED_NOTICE = "Chat chiusa: la prenotazione \u00e8 conclusa o \u00e8 passata a un'altra compagnia."

    /**
     * Own messages get no label. Other messages use a non-blank senderName, or ADMIN_TITLE when it
     * is null or blank. Every result has Text style.
     */
    fun fromAdmin(list: List<SkipperAdminChatMessage>): List<SkipperChatMessage> = list.map { m ->
        SkipperChatMessage(
            id = m.id,
            body = m.body,
            mine = m.mine,
            senderLabel = if (m.mine) null else m.senderName?.takeIf { it.isNotBlank() } ?: ADMIN_TITLE,
            createdAt = m.createdAt,
            style = SkipperChatMessage.Style.Text,
        )
    }

    /** Maps messages on a customer booking request. */
    fun fromBooking(list: List<SkipperAdminChatMessage>, customerName: String?): List<SkipperChatMessage> = list.map { m ->
        val label = when {
            // This branch is checked first, so an own message stays unlabelled even when its
            // sender is "admin".
            m.mine -> null
            m.sender == "admin" -> m.senderName?.takeIf { it.isNotBlank() } ?: ADMIN_TITLE
            else -> m.senderName?.takeIf { it.isNotBlank() } ?: customerName ?: CUSTOMER_LABEL
        }
        SkipperChatMessage(m.id, m.body, m.mine, label, m.createdAt, SkipperChatMessage.Style.Text)
    }

    /**
     * Build the conversation title from the booking context: the customer's name. Falls back to the
     * chat-line `title`, then to "Cliente".
     */
    fun bookingTitle(res: SkipperBookingChatResponse): String =
        res.booking?.customerName?.takeIf { it.isNotBlank() }
            ?: res.title?.takeIf { it.isNotBlank() }
            ?: CUSTOMER_LABEL

    /**
     * One-line summary of the booking the chat is about: product, day, time, guests, reference.
     * Falls back to the booking subtitle when none of these are present.
     */
    fun bookingDetail(b: SkipperChatBooking?): String? {
        if (b == null) return null
        // Only the first five characters are kept, so "09:30:00" becomes "ore 09:30".
        val time = b.time?.takeIf { it.isNotBlank() }?.let { "ore ${it.take(5)}" }
        // Zero or negative counts are dropped. 1 gives "1 persona" and 3 gives "3 persone".
        val guests = b.guests?.takeIf { it > 0 }?.let { if (it == 1) "1 persona" else "$it persone" }
        // listOfNotNull drops missing fields, so separators appear only between parts that are
        // present.
        val parts = listOfNotNull(
            b.productName?.takeIf { it.isNotBlank() },
            italianDay(b.date),
            time,
            guests,
            b.ref?.takeIf { it.isNotBlank() },
        )
        return when {
            // For example, "Tour · mer 27 mag · ore 09:30 · 2 persone · REF". The subtitle is used
            // only when all five parts are missing.
            parts.isNotEmpty() -> parts.joinToString(" · ")
            else -> b.subtitle?.takeIf { it.isNotBlank() }
        }
    }

    /** ISO date (yyyy-MM-dd) to a short Italian date, e.g. "mer 27 mag". Returns null when unparseable. */
    fun italianDay(day: String?): String? {
        if (day == null) return null
        // Only the first ten characters are parsed, so a value carrying a time after the date
        // still works. An invalid date yields null instead of throwing.
        val d = runCatching { LocalDate.parse(day.take(10)) }.getOrNull() ?: return null
        val weekdays = listOf("lun", "mar", "mer", "gio", "ven", "sab", "dom")
        val months = listOf("gen", "feb", "mar", "apr", "mag", "giu", "lug", "ago", "set", "ott", "nov", "dic")
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday) and monthValue from 1 to 12, so
        // subtracting one gives each list's index.
        return "${weekdays[d.dayOfWeek.value - 1]} ${d.dayOfMonth} ${months[d.monthValue - 1]}"
    }

    /**
     * The kind of request a customer chat line opens with, or null for an ordinary message.
     */
    fun customerRequest(body: String?): String? {
        // A null body becomes empty and matches neither prefix. Leading spaces are ignored.
        val text = body?.trim().orEmpty()
        return when {
            text.startsWith("📝 Richiesta di modifica") -> "Richiesta di modifica"
            text.startsWith("❌ Richiesta di cancellazione") -> "Richiesta di cancellazione"
            else -> null
        }
    }

    /**
     * Kind "system" maps to Note, "proposal" to Proposal, and anything else, including null, to
     * Text. For other people's messages the label falls back to customerName, so it can be null
     * when both are missing.
     */
    fun fromCustomer(list: List<SkipperCustomerChatMessage>, customerName: String?): List<SkipperChatMessage> = list.map { m ->
        val style = when (m.kind) {
            "system" -> SkipperChatMessage.Style.Note
            "proposal" -> SkipperChatMessage.Style.Proposal
            else -> SkipperChatMessage.Style.Text
        }
        SkipperChatMessage(
            id = m.id,
            body = m.body,
            mine = m.mine,
            senderLabel = if (m.mine) null else m.senderName?.takeIf { it.isNotBlank() } ?: customerName,
            createdAt = m.createdAt,
            style = style,
        )
    }

    /** Parse an ISO timestamp tolerating both `Z` and offset forms. */
    private fun parse(iso: String?): Instant? {
        if (iso == null) return null
        // Instant.parse handles the UTC form ending in Z. An offset such as +02:00 falls through
        // to OffsetDateTime, and if both fail the result is null.
        return runCatching { Instant.parse(iso) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
    }

    /** Short relative stamp for the inbox row: time today, "ieri", otherwise a short date. */
    fun shortTime(iso: String?, now: Instant = Instant.now()): String? {
        val t = parse(iso) ?: return null
        // Both the message and now are placed in the Rome zone, so "today" and "ieri" are compared
        // on Rome calendar days.
        val z = t.atZone(ROME)
        val day = z.toLocalDate()
        val today = now.atZone(ROME).toLocalDate()
        return when (day) {
            today -> HOUR_FMT.format(z)
            // Anything that is neither today nor yesterday, including a future day, gets the short
            // date form.
            today.minusDays(1) -> "ieri"
            else -> DAY_FMT.format(z)
        }
    }

    /** Day and time for a bubble; empty when unparseable. */
    fun bubbleTime(iso: String): String =
        parse(iso)?.let { BUBBLE_FMT.format(it.atZone(ROME)) }.orEmpty()

    /**
     * Merge an incoming batch into the current list: filter duplicates by id, append,
     * re-sort ascending by timestamp.
     */
    fun merge(current: List<SkipperChatMessage>, incoming: List<SkipperChatMessage>): List<SkipperChatMessage> {
        // When nothing new arrives, the current list is returned unchanged rather than re-sorted.
        if (incoming.isEmpty()) return current
        val seen = current.mapTo(HashSet()) { it.id }
        val fresh = incoming.filter { it.id !in seen }
        if (fresh.isEmpty()) return current
        // Messages with unparseable timestamps sort last via Instant.MAX. sortedBy is stable, so
        // ties keep current messages first and fresh ones in arrival order.
        return (current + fresh).sortedBy { parse(it.createdAt) ?: Instant.MAX }
    }

    /**
     * Index-free "last read" to drive the read ticks: newest message mine that is at or before the
     * other side's read-upTo. An unparseable read-upTo gives a null cursor.
     */
    fun lastReadId(messages: List<SkipperChatMessage>, otherReadUpTo: String?): String? {
        // A null or unparseable read-upTo gives no cursor at all.
        val upTo = parse(otherReadUpTo) ?: return null
        // Searches from the end for the newest own message whose time is not after upTo, so an
        // equal timestamp counts as read. Own messages with unparseable times never qualify. The
        // result depends on the list being in ascending order, as merge produces.
        return messages.lastOrNull { m -> m.mine && (parse(m.createdAt)?.let { !it.isAfter(upTo) } ?: false) }?.id
    }

    /** Trim and cap an outgoing draft; null when there is nothing to send. */
    fun outgoing(draft: String): String? {
        val t = draft.trim()
        if (t.isEmpty()) return null
        // The cap is applied after trimming, so a 2500-character draft sends its first 2000
        // characters.
        return t.take(MAX_LENGTH)
    }

    /** Unread badge label, "99+" above 99, null for zero. */
    fun badge(count: Int): String? = when {
        // Negative counts are treated like zero, so no badge is shown.
        count <= 0 -> null
        count > 99 -> "99+"
        else -> count.toString()
    }

    /** Single-row preview for an inbox row; empty threads get a helpful prompt. */
    fun preview(item: SkipperInboxItem): String = when {
        // A whitespace-only preview counts as empty. Otherwise the trimmed text is shown.
        !item.lastMessagePreview?.trim().isNullOrEmpty() -> item.lastMessagePreview!!.trim()
        item.isAdmin -> "Scrivi a SelviTro: ti rispondiamo qui"
        else -> "Nessun messaggio"
    }

    /** To-do row sub-line from the unread counter. */
    fun todoLine(unread: Int?): String = when {
        // A null or zero counter falls through to the generic line.
        unread != null && unread > 0 ->
            if (unread == 1) "1 messaggio non letto" else "$unread messaggi non letti"
        else -> "SelviTro e i tuoi clienti"
    }

    /**
     * DateTimeFormatter instances are immutable and thread-safe, so these shared formatters can
     * serve every call.
     */
    private val ROME: ZoneId = ZoneId.of("Europe/Rome")
    private val ITALIAN: Locale = Locale.ITALIAN
    private val HOUR_FMT = DateTimeFormatter.ofPattern("HH:mm", ITALIAN)
    private val DAY_FMT = DateTimeFormatter.ofPattern("d MMM", ITALIAN)
    private val BUBBLE_FMT = DateTimeFormatter.ofPattern("d MMM · HH:mm", ITALIAN)
}
