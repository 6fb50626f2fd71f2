/*
 * Tests the chat rules without UI. They cover mapping admin, booking and customer messages to
 * display messages with sender labels and styles, booking headers, merging and ordering, and the
 * read tick. They also cover drafts, badges, previews, Rome-time labels, and how inbox rows map to
 * chat targets and list keys. The builders admin and msg fill in fixed text and times, so each
 * test sets only the fields it varies.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.SkipperAdminChatMessage
import it.selvitro.skipper.data.SkipperBookingChatResponse
import it.selvitro.skipper.data.SkipperChatBooking
import it.selvitro.skipper.data.SkipperChatLogic
import it.selvitro.skipper.data.SkipperChatMessage
import it.selvitro.skipper.data.SkipperChatMessage.Style
import it.selvitro.skipper.data.SkipperChatTarget
import it.selvitro.skipper.data.SkipperCustomerChatMessage
import it.selvitro.skipper.data.SkipperInboxItem
import org.junit.Test
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class SkipperChatLogicTest {
    private fun admin(id: String, sender: String?, name: String?, mine: Boolean = false) =
        SkipperAdminChatMessage(id, sender, name, "ciao", "2026-05-27T08:00:00Z", mine)

    /**
     * The id doubles as the message text, and every message is a plain Text style.
     */
    private fun msg(id: String, at: String, mine: Boolean = true) = SkipperChatMessage(id, id, mine, null, at, Style.Text)

    @Test fun `own messages have no label, others their name, else SelviTro, the customer or Cliente`() {
        val list = listOf(admin("a", "admin", "admin", mine = true), admin("b", "admin", " "), admin("c", "customer", null))
        // Own messages get no label. In the admin thread, an admin with a blank name and a
        // nameless customer both read "SelviTro".
        assertEquals(listOf(null, "SelviTro", "SelviTro"), SkipperChatLogic.fromAdmin(list).map { it.senderLabel })
        // In a booking thread the nameless customer takes the given customer name, "Anna".
        assertEquals(listOf(null, "SelviTro", "Anna"), SkipperChatLogic.fromBooking(list, "Anna").map { it.senderLabel })
        assertEquals("Cliente", SkipperChatLogic.fromBooking(list, null)[2].senderLabel)
        // Message kinds "system", "proposal" and null, with null replaced by "x" as the id.
        val customer = listOf("system", "proposal", null).map { SkipperCustomerChatMessage(it ?: "x", it, false, "b", null, "t") }
        val mapped = SkipperChatLogic.fromCustomer(customer, null)
        // "system" maps to Note, "proposal" to Proposal, and anything else to Text. A message from
        // someone else gets no label when no customer name is given.
        assertEquals(listOf(Style.Note, Style.Proposal, Style.Text), mapped.map { it.style })
        assertNull(mapped[2].senderLabel)
    }

    @Test fun `the booking header falls back from the customer to the title to Cliente, and its line to the subtitle`() {
        // An empty customer name falls back to the title, and a blank title falls back to
        // "Cliente".
        assertEquals("Laura", SkipperChatLogic.bookingTitle(SkipperBookingChatResponse(title = "Laura", booking = SkipperChatBooking(customerName = ""))))
        assertEquals("Cliente", SkipperChatLogic.bookingTitle(SkipperBookingChatResponse(title = " ")))
        val b = SkipperChatBooking(ref = "SK-1", productName = "Tour", date = "2026-05-27", time = "09:30:00", guests = 1, subtitle = "s")
        // Parts are joined with " · ": product, the ISO date as short weekday, day and month, the
        // time cut to hours and minutes, a singular guest count, and the ref.
        assertEquals("Tour · mer 27 mag · ore 09:30 · 1 persona · SK-1", SkipperChatLogic.bookingDetail(b))
        // "27/05" is not an ISO date, so it is left out and only the guest count remains.
        assertEquals("3 persone", SkipperChatLogic.bookingDetail(SkipperChatBooking(date = "27/05", guests = 3)))
        // Zero guests add nothing, and with no parts left the subtitle is used instead.
        assertEquals("s", SkipperChatLogic.bookingDetail(SkipperChatBooking(guests = 0, subtitle = "s")))
        assertNull(SkipperChatLogic.bookingDetail(null))
    }

    @Test fun `merge drops repeats and sorts by time, and the read tick is the newest own message up to the marker`() {
        val current = listOf(msg("a", "2026-05-27T08:00:00Z"), msg("c", "2026-05-27T10:00:00Z"))
        // When the incoming messages are all repeats, the very same list instance comes back, not
        // an equal copy.
        assertSame(current, SkipperChatLogic.merge(current, listOf(msg("a", "2026-05-27T08:00:00Z"))))
        val merged = SkipperChatLogic.merge(current, listOf(msg("x", "?"), msg("b", "2026-05-27T11:00:00+02:00")))
        // 11:00+02:00 is 09:00Z, so b sorts between a (08:00Z) and c (10:00Z). The unparsable "?"
        // goes last.
        assertEquals(listOf("a", "b", "c", "x"), merged.map { it.id })
        val withOther = merged + msg("o", "2026-05-27T10:30:00Z", mine = false)
        // Up to 09:00Z the own messages are a and b, and b is newer. Up to 10:30Z it is c, because
        // o at 10:30 is not own. An unparsable marker gives null.
        assertEquals("b", SkipperChatLogic.lastReadId(withOther, "2026-05-27T09:00:00Z"))
        assertEquals("c", SkipperChatLogic.lastReadId(withOther, "2026-05-27T10:30:00Z"))
        assertNull(SkipperChatLogic.lastReadId(withOther, "ieri"))
    }

    @Test fun `drafts, badges, previews, requests and the to-do line`() {
        assertNull(SkipperChatLogic.outgoing("  \n "))
        assertEquals("ok", SkipperChatLogic.outgoing("  ok \n"))
        // The draft is trimmed, whitespace-only gives null, and the length is capped at 2000
        // characters.
        assertEquals(2000, SkipperChatLogic.outgoing("a".repeat(2500))!!.length)
        // Zero or less shows no badge, and anything above 99 shows "99+".
        assertEquals(listOf(null, null, "7", "99+"), listOf(-1, 0, 7, 100).map(SkipperChatLogic::badge))
        assertEquals("Scrivi a SelviTro: ti rispondiamo qui", SkipperChatLogic.preview(SkipperInboxItem("admin", title = "A", lastMessagePreview = " ")))
        assertEquals("Nessun messaggio", SkipperChatLogic.preview(SkipperInboxItem("booking", title = "B")))
        // The leading symbol and spaces are dropped, and the text stops before the colon.
        assertEquals("Richiesta di modifica", SkipperChatLogic.customerRequest("  📝 Richiesta di modifica: ore 10"))
        assertNull(SkipperChatLogic.customerRequest(null))
        // A null unread count gives the generic line; 1 and 4 show the singular and plural forms.
        assertEquals(listOf("SelviTro e i tuoi clienti", "1 messaggio non letto", "4 messaggi non letti"), listOf(null, 1, 4).map(SkipperChatLogic::todoLine))
    }

    @Test fun `inbox times follow Rome's calendar`() {
        val now = Instant.parse("2026-05-27T20:00:00Z")
        // 22:30Z on the 26th is 00:30 on the 27th in Rome (UTC+2 in May), the same day as now
        // (22:00 Rome), so only the time shows. 21:30Z is 23:30 on the 26th, which reads "ieri".
        assertEquals("00:30", SkipperChatLogic.shortTime("2026-05-26T22:30:00Z", now))
        assertEquals("ieri", SkipperChatLogic.shortTime("2026-05-26T21:30:00Z", now))
        assertEquals("20 mag", SkipperChatLogic.shortTime("2026-05-20T10:00:00+02:00", now))
        // An unparsable time gives null in the inbox and an empty string in a bubble.
        assertNull(SkipperChatLogic.shortTime("adesso", now))
        assertEquals("", SkipperChatLogic.bubbleTime("adesso"))
    }

    @Test fun `an inbox row opens its thread, admin even without an id, nothing without one otherwise`() {
        assertEquals(SkipperChatTarget.Admin(null), SkipperInboxItem("admin", title = "A").target)
        assertEquals(SkipperChatTarget.Booking("th2"), SkipperInboxItem("booking", "th2", "B").target)
        assertNull(SkipperInboxItem("customer", " ", "C").target)
        assertNull(SkipperInboxItem("other", "x", "D").target)
        // Admin rows key as "admin" whatever their id, booking rows as "b:" plus the id, and other
        // kinds as "c:" plus the id or nothing.
        assertEquals(listOf("admin", "b:th2", "c:"), listOf(SkipperInboxItem("admin", "x", "A"), SkipperInboxItem("booking", "th2", "B"), SkipperInboxItem("other", null, "D")).map { it.key })
    }
}
