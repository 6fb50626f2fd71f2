/*
 * Tests BoatForm's validation order and how toInput maps the form to the request body.
 */
package it.selvitro.skipper.ui

import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BoatFormTest {
    @Test fun `validate asks for a name first, then at least one seat`() {
        // A blank name is reported even when the seat count is valid, so the name is checked
        // first.
        assertEquals("Il nome della barca serve sempre.", BoatForm(name = "  ", maxGuests = "6").validate())
        // Empty, zero, non-numeric and negative seat counts all give the same message.
        listOf("", "0", "sei", "-3").forEach {
            assertEquals("Indica quanti posti ha la barca.", BoatForm(name = "Grecale", maxGuests = it).validate())
        }
        assertNull(BoatForm(name = "Grecale", maxGuests = "6").validate())
    }

    @Test fun `toInput trims texts, sends blanks as null and keeps the location slug`() {
        val body = BoatForm(
            name = " Grecale ", maxGuests = "6", model = " ", lengthM = "7,5", locationSlug = "positano",
            includedItems = listOf(" skipper ", "  "), insuranceExpiry = "",
        ).toInput()
        assertEquals("Grecale", body.name)
        assertNull(body.model)
        // The comma decimal is read as 7.5.
        assertEquals(7.5, body.lengthM)
        assertEquals("positano", body.locationSlug)
        // Items are trimmed and blank ones are dropped.
        assertEquals(listOf("skipper"), body.includedItems)
        assertNull(body.insuranceExpiry)
    }
}
