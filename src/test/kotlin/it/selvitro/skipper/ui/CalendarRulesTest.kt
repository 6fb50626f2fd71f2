/*
 * Tests the calendar helpers with no screen. CalendarText covers titles, seat and price texts, and
 * month shifts. ClosureDays covers inclusive counts, display and picker millis. ClosureFormState
 * covers range checks, the submit button and shortcuts.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatSelection
import it.selvitro.skipper.data.CalendarOuting
import it.selvitro.skipper.data.CalendarSeats
import it.selvitro.skipper.data.ClosureShortcut
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CalendarRulesTest {
    private fun outing(kind: String, guests: Int = 0, seats: CalendarSeats? = null, amount: Double = 0.0, label: String? = null, pickup: String? = null) =
        CalendarOuting("o1", kind, title = "Giro", guests = guests, seats = seats, status = "confirmed", statusLabel = "", amountNet = amount, formatLabel = label, pickup = pickup)

    @Test fun `calendar texts give day titles, seats and amounts, meta lines, month shifts`() {
        assertEquals("Martedì 12 maggio", CalendarText.dayTitle("2026-05-12"))
        // A day string that is not a real date comes back unchanged as the title.
        assertEquals("2026-13-01", CalendarText.dayTitle("2026-13-01"))
        assertEquals("1 posto", CalendarText.amount(outing("seat", guests = 1)))
        // When seats are given, the seat count wins over guests; a single guest uses the singular
        // posto.
        assertEquals("5 posti", CalendarText.amount(outing("seat", guests = 1, seats = CalendarSeats(5, 12))))
        assertEquals("", CalendarText.amount(outing("charter", amount = 0.0)))
        // Amounts are rounded to whole euros with dots grouping thousands, so 1234567.6 shows as
        // 1.234.568 €. A zero amount gives an empty text.
        assertEquals("1.234.568 €", CalendarText.amount(outing("charter", amount = 1234567.6)))
        assertEquals("Posti venduti 5 di 12 · partenza Molo", CalendarText.meta(outing("seat", seats = CalendarSeats(5, 12), pickup = "Molo")))
        assertEquals("Mezza giornata · 1 persona", CalendarText.meta(outing("charter", guests = 1, label = "Mezza giornata")))
        // Month shifts cross the year boundary both ways, and a string that is not year-month
        // comes back unchanged.
        assertEquals("2025-12", CalendarText.shiftMonth("2026-01", -1))
        assertEquals("2027-02", CalendarText.shiftMonth("2026-11", 3))
        assertEquals("giugno", CalendarText.shiftMonth("giugno", 1))
    }

    @Test fun `closure days count inclusively, reject malformed days and map picker millis back to the day`() {
        // Counts are inclusive. The 10th of a 30-day month to the 10th of the next is 30 days
        // apart, so it counts 31; a one-day range gives 1 and a reversed range 0.
        assertEquals(31, ClosureDays.count("2026-09-10", "2026-10-10"))
        assertEquals(1, ClosureDays.count("2026-09-10", "2026-09-10"))
        assertEquals(0, ClosureDays.count("2026-09-10", "2026-09-09"))
        // A month without its leading zero is malformed and gives 0.
        assertEquals(0, ClosureDays.count("2026-9-10", "2026-09-12"))
        assertEquals("10 set 2026", ClosureDays.display("2026-09-10"))
        assertNull(ClosureDays.display("2026-02-30"))
        // Adding 23 hours to a day's millis still maps back to that day, so a picker value inside
        // the day does not spill into the next.
        assertEquals("2026-09-10", ClosureDays.fromMillis(ClosureDays.toMillis("2026-09-10")!! + 23 * 3_600_000L))
    }

    @Test fun `the closure form validates the range in order and submits only new days`() {
        val form = ClosureFormState("2026-09-10", "2026-09-10", null, BoatSelection.All)
        assertNull(form.validationError)
        assertNull(form.range)
        // These expect, in turn, the message for an impossible date, for a start before today, and
        // for an end before the start.
        assertEquals("Date non valide.", form.copy(to = "2026-09-31").validationError)
        assertEquals("«Dal» non può essere prima di oggi.", form.copy(from = "2026-09-09", to = "2026-09-12").validationError)
        assertEquals("«Al» viene prima di «Dal».", form.copy(to = "2026-09-09").validationError)
        // latestTo is 399 days after the start, so start to latestTo counts 400 days inclusive,
        // and one day more is refused.
        assertEquals("2027-10-14", form.latestTo)
        assertNull(form.copy(to = "2027-10-14").validationError)
        assertEquals("Al massimo 400 giorni alla volta.", form.copy(to = "2027-10-15").validationError)
        val three = form.copy(to = "2026-09-12")
        assertEquals("2026-09-10" to "2026-09-12", three.range)
        assertTrue(three.canSubmit(3))
        // Submitting needs at least one new day, so a count of 0 disables it. ctaLabel shows the
        // count only when one is known.
        assertFalse(three.canSubmit(0))
        assertEquals("Chiudi 3 giorni", three.ctaLabel(3))
        assertEquals("Chiudi", three.ctaLabel(null))
        // A shortcut ending before the start restarts from today.
        val later = form.copy(from = "2026-10-01")
        assertEquals("2026-09-10", later.apply(ClosureShortcut("week", "", "2026-09-13")).from)
        assertEquals("2026-10-01", later.apply(ClosureShortcut("season", "", "2026-10-31")).from)
    }
}
