/*
 * Checks the GareLogic helpers behind the gara cards: the headline, clock skew and countdown, the
 * date and route lines, reading and capping the typed net, the preselected boat, and the refusal,
 * cap, status and loss texts. Times are fixed Instants, so every expected string is exact. card
 * builds a GaraCard with a fixed id and date, and only the candidates, origin and partner name
 * vary.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.GaraCandidate
import it.selvitro.skipper.data.GaraCard
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test

class GareLogicTest {
    private fun card(vararg candidates: GaraCandidate, origin: String? = null, partner: String? = null) =
        GaraCard("g1", origin = origin, partnerName = partner, date = "2026-05-09", candidates = candidates.toList())

    @Test fun `the origin comes from the backend first, else from the partner's name`() {
        // An origin from the backend wins over the partner name. Without one, a partner name makes
        // it a partner request with the name appended, and no partner makes it a customer request.
        // A blank name is never appended.
        assertEquals("Gara da cliente", GareLogic.headline(card(origin = "customer", partner = "Hotel Milano")))
        assertEquals("Gara da struttura · Hotel Milano", GareLogic.headline(card(partner = "Hotel Milano")))
        assertEquals("Gara da cliente", GareLogic.headline(card()))
        assertEquals("Gara da struttura", GareLogic.headline(card(origin = "partner", partner = " ")))
    }

    @Test fun `the countdown runs on server time and ends at the deadline`() {
        val now = Instant.parse("2026-05-09T10:00:00Z")
        // 12:00:05+02:00 is 10:00:05Z, five seconds ahead of now, so the skew is 5000 ms. An
        // unreadable time gives 0.
        assertEquals(5_000, GareLogic.clockSkewMillis("2026-05-09T12:00:05+02:00", now))
        assertEquals(0, GareLogic.clockSkewMillis("ieri", now))
        // 9763 seconds is 2 h 42 min 43 s, shown with the hours. 163 seconds is under an hour and
        // is shown as minutes and seconds, 02:43. At the deadline there is no countdown.
        assertEquals("2:42:43", GareLogic.countdown(now.plusSeconds(9763), now))
        assertEquals("02:43", GareLogic.countdown(now.plusSeconds(163), now))
        assertNull(GareLogic.countdown(now, now))
        // Five minutes or less left counts as urgent; 301 seconds does not.
        assertTrue(GareLogic.isUrgent(now.plusSeconds(300), now))
        assertFalse(GareLogic.isUrgent(now.plusSeconds(301), now))
        // An exclusivity end of 12:30Z is shown as 14:30. An end equal to now gives no line.
        assertEquals("Solo per te fino alle 14:30, poi la vedono anche gli altri.", GareLogic.exclusiveLine("2026-05-09T12:30:00Z", now))
        assertNull(GareLogic.exclusiveLine("2026-05-09T10:00:00Z", now))
    }

    @Test fun `when and where read as one line each`() {
        val c = GaraCard("g", date = "2026-05-09", time = "09:00:00", slot = "full_day", placeName = "Amalfi")
        // full_day has its own label, followed by the start time. An unknown slot shows the start
        // and end times instead. Seconds are dropped from 09:00:00.
        assertEquals("Sabato 9 maggio · Giornata intera · dalle 09:00", GareLogic.whenLine(c))
        assertEquals("Sabato 9 maggio · 09:00–13:00", GareLogic.whenLine(c.copy(slot = "altro", endTime = "13:00")))
        // With only a place, the line reads as boarding there; with a destination, the two are
        // joined by an arrow. A blank place gives no line.
        assertEquals("Imbarco a Amalfi", GareLogic.routeLine(c))
        assertEquals("Amalfi → Capri", GareLogic.routeLine(c.copy(destinationName = "Capri")))
        assertNull(GareLogic.routeLine(c.copy(placeName = " ")))
    }

    @Test fun `the typed net is read the Italian way and kept within the cap`() {
        // The comma is the decimal mark, a dot before three digits is a thousands mark and the
        // euro sign is ignored. 0,50 and 150.000 fall outside the accepted range and give null.
        assertEquals(180.5, GareLogic.parseNet("180,50"))
        assertEquals(2300.0, GareLogic.parseNet("€ 2.300"))
        assertEquals(180.5, GareLogic.parseNet("180.50"))
        assertNull(GareLogic.parseNet("0,50"))
        assertNull(GareLogic.parseNet("150.000"))
        assertNull(GareLogic.parseNet("tanto"))
        // The list price is capped by the maximum, and a maximum of 0 means no cap. Without a list
        // price there is no net.
        assertEquals(200.0, GareLogic.listinoNet(250.0, 200.0))
        assertEquals(250.0, GareLogic.listinoNet(250.0, 0.0))
        assertNull(GareLogic.listinoNet(null, 200.0))
        // 200.004 is less than a cent above 200, so it is not treated as above the maximum.
        assertFalse(GareLogic.isAboveMax(200.004, 200.0))
        // Whole amounts drop the decimals; other amounts get two decimals after a comma.
        assertEquals("450", GareLogic.netFieldText(450.0))
        assertEquals("450,50", GareLogic.netFieldText(450.5))
    }

    @Test fun `the preselected boat is the cheapest priced one`() {
        val a = GaraCandidate("a", "A", listNet = 900.0)
        val b = GaraCandidate("b", "B", listNet = 700.0)
        val c = GaraCandidate("c", "C")
        // The lowest-priced candidate wins wherever it stands. Unpriced candidates are used only
        // when none has a price, and then the first of them wins; no candidates gives null.
        assertEquals(b, GareLogic.defaultCandidate(card(a, c, b)))
        assertEquals(c, GareLogic.defaultCandidate(card(c)))
        assertEquals(c, GareLogic.defaultCandidate(card(c, GaraCandidate("d", "D"))))
        assertNull(GareLogic.defaultCandidate(card()))
    }

    @Test fun `refusals, the cap and the low price read naturally`() {
        // The closed code shows the server's message, unavailable has a fixed text, and an unknown
        // code with an empty message gets the generic retry line.
        assertEquals("Niente barche.", GareLogic.refusalText("closed", "Niente barche."))
        assertEquals("La barca non è più libera in quella fascia.", GareLogic.refusalText("unavailable", null))
        assertEquals("Proposta non inviata, riprova.", GareLogic.refusalText("boh", ""))
        // The cap 199.9 is shown as 199, without decimals. Non-breaking and narrow no-break spaces
        // are turned into plain spaces before the comparison.
        assertEquals("Per questa richiesta il netto massimo è 199 €: il prezzo per il cliente è già fissato.", GareLogic.aboveCapText(null, 199.9).replace('\u00a0', ' ').replace('\u202f', ' '))
        assertEquals("Il netto supera il massimo di questa gara.", GareLogic.aboveCapText(null, null))
        // With a threshold, the low-price warning names it; with none, the reporting sentence is
        // left out.
        assertTrue(GareLogic.lowPriceMessage(400.0, 540.0).contains("sotto 540"))
        assertFalse(GareLogic.lowPriceMessage(400.0, null).contains("lo segnaliamo"))
    }

    @Test fun `my offers show their status and why they were lost`() {
        // Each status label comes with a tone. A customer origin changes the wording for
        // sent_to_guest, and an unknown status reads as waiting.
        assertEquals("Scelta dal cliente" to GareLogic.Tone.Sent, GareLogic.statusLabel("sent_to_guest", GareLogic.Origin.Customer))
        assertEquals("Ritirata" to GareLogic.Tone.Lost, GareLogic.statusLabel("withdrawn"))
        assertEquals("In attesa" to GareLogic.Tone.Waiting, GareLogic.statusLabel("nuovo"))
        // Loss reasons are trimmed and known codes mapped, with the origin choosing the wording. A
        // readable sentence is shown as written, codice_nuovo gets a generic line, and a blank
        // reason gives null.
        assertEquals("La struttura ha scelto un'altra barca.", GareLogic.lossReasonText(" veicolo "))
        assertEquals("Il cliente ha rinunciato.", GareLogic.lossReasonText("cliente_rinuncia", GareLogic.Origin.Customer))
        assertEquals("Troppo lontano da Amalfi", GareLogic.lossReasonText("Troppo lontano da Amalfi"))
        assertEquals("La struttura ha scelto un'altra proposta.", GareLogic.lossReasonText("codice_nuovo"))
        assertNull(GareLogic.lossReasonText("  "))
    }
}
