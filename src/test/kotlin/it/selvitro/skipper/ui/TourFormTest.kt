/*
 * Checks the tour form's round trip: tourFormFrom turns a saved product and its prices into
 * editable text rows, and toInput turns the edited rows back into the request body, while
 * droppedRows, rowsWithoutNet and validate report what the body will lose or still lacks.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatProductDetail
import it.selvitro.skipper.data.BoatProductPrice
import it.selvitro.skipper.data.BoatProductPriceInput
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TourFormTest {
    @Test fun `a new tour gets one empty row per boat, a saved one its prices and a row for each boat without`() {
        assertEquals(listOf(PriceRowForm("b1"), PriceRowForm("b2")), tourFormFrom(null, emptyList(), listOf("b1", "b2")).prices)
        val form = tourFormFrom(
            BoatProductDetail(name = "Capri", departurePoint = "Amalfi"),
            listOf(BoatProductPrice("b2", "Positano", 700.0, 16.0, "7h"), BoatProductPrice(null, "Amalfi", 500.0)),
            listOf("b1", "b2"),
        )
        assertEquals("Amalfi", form.departurePoint)
        // The price with no boat is left out, and 700.0 and 16.0 come back as "700" and "16"; b1
        // had no saved price, so it gets an empty row after the saved one.
        assertEquals(listOf(PriceRowForm("b2", "Positano", "700", "7h", "16"), PriceRowForm("b1")), form.prices)
    }

    @Test fun `the body keeps rows with a departure point, blanks as null, and the name is required`() {
        val form = TourForm(
            name = " Capri ", destination = " ", description = "Giro dell'isola",
            prices = listOf(PriceRowForm("b1", " Amalfi ", "", " ", "12,5"), PriceRowForm("b2", netPrice = "600")),
        )
        val body = form.toInput(submit = true)
        assertEquals("Capri", body.name)
        assertNull(body.destination)
        // Only b1 has a departure point, so b2 is dropped; b1's blank net and duration become
        // null, and "12,5" with a decimal comma parses to 12.5.
        assertEquals(listOf(BoatProductPriceInput("b1", "Amalfi", null, 12.5, null)), body.prices)
        assertEquals(true, body.submit)
        assertEquals(1, form.droppedRows().size)
        assertEquals(1, form.rowsWithoutNet().size)
        assertEquals("Il nome del servizio serve sempre.", form.copy(name = " ").validate())
        assertNull(form.validate())
    }
}
