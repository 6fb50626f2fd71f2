/*
 * Checks the parsing and text helpers of the external-service screens: euro amounts, clock times,
 * month keys, Italian count lines, service titles and the guest-locale map entry. Each case gives
 * an input and its exact output.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ExtService
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ExtLogicTest {
    @Test fun `amounts read with either decimal mark, thousands dots and spaces, and nothing else`() {
        // A dot followed by three digits, as in 1.500, is read as a thousands mark, while in 19.5
        // the dot is the decimal mark. A blank string, or one with any other characters, gives
        // null.
        assertEquals(listOf(50.5, 1234.5, 1234.5, 1500.0, 19.5, 1234.5), listOf("50,50", "1.234,50", "1,234.50", "1.500", "19.5", "1 234,50").map(::parseEuro))
        assertNull(parseEuro("  "))
        assertNull(parseEuro("12€x"))
    }

    @Test fun `times take separators, two to four digits, and refuse what is off the clock`() {
        // Separators and suffixes are dropped and a missing leading zero is added, so 930 becomes
        // 09:30 and 8 becomes 08:00. 2599 is off the clock and 12345 is too long, so both give
        // null.
        assertEquals(listOf("09:45", "09:00", "10:30", "09:30", "08:00"), listOf("9.45", "9h", "1030", "930", "8").map(::normalizeTime))
        assertNull(normalizeTime(""))
        assertNull(normalizeTime("2599"))
        assertNull(normalizeTime("12345"))
    }

    @Test fun `months shift across years, and the counts read in Italian`() {
        // Shifting wraps the year both ways, and a key that is not year-month comes back
        // unchanged.
        assertEquals("2025-12", shiftMonth("2026-01", -1))
        assertEquals("2027-02", shiftMonth("2026-12", 2))
        assertEquals("luglio", shiftMonth("luglio", 1))
        assertEquals(
            listOf("nessun servizio", "1 servizio", "1 servizio · 1 esterno", "3 servizi", "3 servizi · 1 esterno", "3 servizi · 2 esterni"),
            listOf(0 to 0, 1 to 0, 1 to 1, 3 to 0, 3 to 1, 3 to 2).map { (c, e) -> monthCountLine(c, e) },
        )
        assertEquals(
            listOf("incassi, fornitori, operatori esterni", "nessun servizio esterno oggi", "1 servizio esterno oggi", "4 servizi esterni oggi"),
            listOf(null, 0, 1, 4).map(::accountingTodoLine),
        )
    }

    @Test fun `a service is titled by its format or tour, then its boat or its external operator`() {
        // The format label wins over the tour name, and the boat wins over the external operator.
        // A transfer with a blank tour is titled by its kind alone, and a service with no channel
        // reads Diretto.
        val base = ExtService(id = "e", date = "2026-07-18")
        assertEquals("Privata · Tramonto · Aurora", extTitle(base.copy(charterFormatLabel = "Tramonto", tourName = "Capri", boatName = "Aurora", externalOperatorName = "Mare Blu")))
        assertEquals("Capri · fuori · Mare Blu", extTitle(base.copy(kind = "tour", tourName = "Capri", externalOperatorName = "Mare Blu")))
        assertEquals("Transfer", extTitle(base.copy(kind = "transfer", tourName = "")))
        assertEquals("Diretto", extChannelLabel(base))
        // guestLocale is added only for a non-null locale, and existing null values are kept.
        assertEquals(mapOf("a" to null, "guestLocale" to "en"), mapOf<String, Any?>("a" to null).withGuestLocale("en"))
        assertEquals(mapOf<String, Any?>("a" to 1), mapOf<String, Any?>("a" to 1).withGuestLocale(null))
    }
}
