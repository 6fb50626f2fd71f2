/*
 * Checks the price-list form state: parsing and formatting net prices, when saving is allowed, and
 * which cells are sent and counted as on sale. Each test builds a fresh form from one departure,
 * two destinations (Li Galli still "pending") and one active priced Capri cell. It then changes
 * rows through setRow and setNetText before reading canSave, isFieldInvalid, onSale and
 * cellsToSend.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.data.ListinoCell
import it.selvitro.skipper.data.ListinoResponse
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ListinoFormStateTest {
    private val capri = ListinoRowKey("d1", "t1")
    private val galli = ListinoRowKey("d1", "t2")
    /**
     * A function rather than a field, so each test starts from an unmodified mutable form.
     */
    private fun form() = ListinoFormState(
        ListinoResponse(
            departures = listOf(CatalogItem("d1", "positano", "Positano")),
            destinations = listOf(CatalogItem("t1", "capri", "Capri"), CatalogItem("t2", "li-galli", "Li Galli", status = "pending")),
            cells = listOf(ListinoCell("d1", "t1", "full", active = true, net = 650.0)),
        ),
    )

    @Test fun `net prices read Italian and English separators and refuse the ambiguous`() {
        // A dot followed by three digits is read as a thousands mark and the comma as the decimal
        // mark, so "1.239,50" becomes 1239.5.
        assertEquals(1239.5, ListinoFormState.parseNet("1.239,50"))
        assertEquals(1239.0, ListinoFormState.parseNet("1.239"))
        assertEquals(12.5, ListinoFormState.parseNet(" 12,5 "))
        // "1,239" gives null because the comma could be either mark. Negatives, letters, empty
        // text and repeated commas also give null, and the second argument names the failing input
        // in the message.
        listOf("1,239", "-4", "abc", "", "1,2,3").forEach { assertNull(ListinoFormState.parseNet(it), it) }
        assertEquals("1239,5", ListinoFormState.formatNet(1239.5))
    }

    @Test fun `a row switched on without a price or with a malformed one blocks saving`() {
        val s = form()
        assertTrue(s.canSave)
        s.setRow(galli, true)
        assertFalse(s.canSave)
        // "4OO" uses the letter O, so the field is flagged invalid while the row is on.
        s.setNetText("4OO", ListinoCellKey(galli, "full"))
        assertTrue(s.isFieldInvalid(ListinoCellKey(galli, "full")))
        s.setNetText("400", ListinoCellKey(galli, "full"))
        assertTrue(s.canSave)
    }

    @Test fun `cells to send keep untouched rows, switch off touched ones and count only approved on sale`() {
        val s = form()
        assertEquals(1, s.onSale("d1"))
        s.setNetText("400", ListinoCellKey(galli, "full"))
        // Pricing Li Galli leaves the count at 1 because that destination is still pending. After
        // Capri is switched off the count falls to 0.
        assertEquals(1, s.onSale("d1"))
        s.setRow(capri, false)
        val cells = s.cellsToSend()
        // The switched-off Capri row keeps its 650 net and goes out with active false rather than
        // being dropped.
        assertEquals(ListinoCell("d1", "t1", "full", active = false, net = 650.0), cells.first())
        // Li Galli is sent active with net 400 even though setRow was never called for it in this
        // test.
        assertTrue(cells.any { it.destinationId == "t2" && it.active && it.net == 400.0 })
        assertEquals(0, s.onSale("d1"))
    }
}
