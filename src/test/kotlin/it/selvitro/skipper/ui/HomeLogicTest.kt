/*
 * Checks the home screen's text and selection helpers with fixed inputs, so no Compose rule or
 * backend is needed. Each test calls top-level functions directly and compares exact strings or
 * indices. The cases cover count phrases, the next-service label, which departure of the day is
 * current, and the weather tile built from one hourly entry plus the day summary.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.TodayDeparture
import it.selvitro.skipper.data.WeatherDay
import it.selvitro.skipper.data.WeatherHour
import it.selvitro.skipper.data.WeatherSummary
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class HomeLogicTest {
    @Test fun `counts read zero, singular and plural, negatives as zero`() {
        // A negative count reads the same as zero, as "tutto assegnato".
        assertEquals("tutto assegnato", planningTodoLine(-2))
        assertEquals("1 uscita da assegnare", planningTodoLine(1))
        assertEquals("3 partenze con posti liberi", departuresTodoLine(3))
        assertEquals("nessuna in attesa", requestsTodoLine(0))
        assertEquals("Oggi in mare · 1 uscita", todaySectionLabel(1))
        assertEquals("—", seatsLabel(0))
        // The expected 2 is neither the plain sum 4 + (-1) + 1 = 4 nor 5 with the negative
        // clamped. It matches one per category whose count is above zero: requests and departures.
        assertEquals(2, todoCount(openRequests = 4, unassigned = -1, departuresWithSeats = 1))
    }

    @Test fun `the next service day is today, tomorrow, or a date with the year only when it differs`() {
        // With a null first argument and the service date equal to today, the label reads "oggi"
        // followed by the given time.
        assertEquals("Prossimo servizio · oggi · 09:00", nextServiceLabel(null, "09:00", "2026-05-19"))
        assertEquals("domani", nextServiceDay("2026-05-20", "2026-05-19"))
        assertEquals("dom 24 mag", nextServiceDay("2026-05-24", "2026-05-19"))
        // The input may carry a time after "T". The year is shown because 2027 differs from
        // today's 2026, while the May case in the same year leaves it out.
        assertEquals("sab 2 gen 2027", nextServiceDay("2027-01-02T10:00", "2026-12-30"))
    }

    @Test fun `the current departure is the first not yet started, else the last`() {
        val day = listOf("08:00", "10:30", "15:00").map { TodayDeparture(id = it, kind = "departure", title = "Giro", slotTime = it) }
        // At 09:15 the 08:00 slot has started, so index 1 (10:30) is the first not yet started. At
        // 16:00 every slot has started, so the last index, 2, is returned. An empty day gives -1.
        assertEquals(1, currentDepartureIndex(day, "09:15"))
        assertEquals(2, currentDepartureIndex(day, "16:00"))
        assertEquals(-1, currentDepartureIndex(emptyList(), "09:15"))
    }

    @Test fun `the weather tile falls back to the summary where the hour lacks a value`() {
        val summary = WeatherSummary(windMaxKn = 14.6, gustMaxKn = 20.0, waveMaxM = 0.84, assessment = "moderato")
        // The 10:00 hour sets only windKn, so gusts and wave come from the summary. 0.84 m is
        // shown with one decimal and a comma as "0,8 m", and the "moderato" assessment becomes
        // SeaState.Moderate.
        val w = weatherInstruments(WeatherDay(hours = listOf(WeatherHour(time = "10:00", windKn = 8.0)), summary = summary), 10)!!
        assertEquals("8 kn", w.wind)
        assertEquals("raffiche 20", w.gusts)
        assertEquals("0,8 m", w.wave)
        assertEquals(SeaState.Moderate, w.sea)
        assertNull(weatherInstruments(null, 10))
    }
}
