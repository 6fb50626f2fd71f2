/*
 * Covers the departures list and a single departure screen end to end, plus the pure helpers that
 * count departures with free seats and split seats into groups. Each UI test opens its own backend
 * with use, so the backend is closed when the block ends, and runs inside with(rule) so it can
 * call the Compose rule directly. Steps wait for loaded texts with ten-second polls because the
 * data arrives asynchronously.
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import it.selvitro.skipper.SignedInBackend
import it.selvitro.skipper.data.SeatGroup
import it.selvitro.skipper.data.UpcomingDeparture
import it.selvitro.skipper.data.seatGroups
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DeparturesTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Key of tomorrow's 09:30 departure of p1, built from the date in Europe/Rome rather than in
     * the machine's zone.
     */
    private val tomorrowKey = "p1-${LocalDate.now(ZoneId.of("Europe/Rome")).plusDays(1)}-0930"

    /**
     * Unlike the helpers in the other screen tests, this one matches the whole text by default.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test fun `the list shows the seeded departures with their free seats`() {
        SignedInBackend().use { b -> with(rule) {
            setContent { DeparturesScreen(b.api, 0, onBack = {}, onOpenDeparture = {}) }
            waitFor("Capri e Faraglioni")
            // Four departures of this tour are expected in the list, with 9 and 12 free seats
            // among them.
            assertEquals(4, onAllNodesWithText("Capri e Faraglioni").fetchSemanticsNodes().size)
            onNodeWithText("9 liberi").assertExists()
            onNodeWithText("12 liberi").assertExists()
        } }
    }

    @Test fun `selling 2 seats adds the booking and takes 2 from the free seats`() {
        SignedInBackend().use { b -> with(rule) {
            setContent { DepartureScreen(b.api, tomorrowKey, onBack = {}) }
            // Waits for both the sell button and a Vento text before the first tap, so both parts
            // of the screen have loaded.
            waitFor("Vendi posti (8 liberi)")
            waitFor("Vento", substring = true)
            onNodeWithText("Vendi posti (8 liberi)").performClick()
            waitFor("Registra vendita")
            // The first two text fields of the sale form are the name and the phone, in that
            // order.
            val fields = onAllNodes(hasSetTextAction())
            fields[0].performTextInput("Giovanni Rossi")
            fields[1].performTextInput("+39 333 1234567")
            // One tap on Più must bring the count to 2 seats, which matches the drop from 8 to 6
            // free seats checked below.
            onNodeWithContentDescription("Più").performClick()
            onNodeWithText("Registra vendita").performClick()
            waitFor("2 posti · ", substring = true)
            waitFor("Vendi posti (6 liberi)")
            onNodeWithText("Giovanni Rossi").assertExists()
        } }
    }

    @Test fun `collecting a balance shows it collected`() {
        SignedInBackend().use { b -> with(rule) {
            setContent { DepartureScreen(b.api, tomorrowKey, onBack = {}) }
            waitFor("Sophie Laurent")
            waitFor("Vento", substring = true)
            onNodeWithText("Sophie Laurent").performClick()
            waitFor("Saldo da incassare")
            onNodeWithText("Saldo incassato").performClick()
            onNodeWithText("Conferma").performClick()
            // Collecting removes the to-collect line and leaves two nodes with the collected text.
            // The api then confirms that bk2, the booking opened here, is collected.
            rule.waitUntil(10_000) { onAllNodesWithText("Saldo da incassare").fetchSemanticsNodes().isEmpty() }
            assertEquals(2, onAllNodesWithText("Saldo incassato").fetchSemanticsNodes().size)
            assertTrue(runBlocking { b.api.booking("bk2") }.booking.isCollected)
        } }
    }

    @Test fun `free-seat departures and seat groups`() {
        // Of the free-seat counts 3, 0, -1 and 1, only the two positive ones are counted.
        val deps = listOf(3, 0, -1, 1).map { UpcomingDeparture("k$it", seatsFree = it) }
        assertEquals(2, departuresWithFreeSeats(deps))
        // Groups take seats in order up to the capacity. 4 and 2 fit in 10, and the last group
        // carries the 4 seats left over. With no groups, all 3 seats are left. With 3, 3 and 2 in
        // a capacity of 4, the second group is cut to 1 and the third to 0. A capacity of 0 gives
        // an empty list.
        assertEquals(listOf(SeatGroup(4, 0), SeatGroup(2, 4)), seatGroups(listOf(4, 2), 10))
        assertEquals(listOf(SeatGroup(0, 3)), seatGroups(emptyList(), 3))
        assertEquals(listOf(SeatGroup(3, 0), SeatGroup(1, 0), SeatGroup(0, 0)), seatGroups(listOf(3, 3, 2), 4))
        assertEquals(emptyList(), seatGroups(listOf(2), 0))
    }
}
