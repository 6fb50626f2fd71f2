/*
 * Drives the calendar screens against a fresh SignedInBackend per test. The tests close a day that
 * has a seeded outing, and make and reopen a three-day closure through the date picker in
 * ClosurePeriodSheet. They also move a planning item to another boat's lane, checked both on
 * screen and on the server.
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import it.selvitro.skipper.SignedInBackend
import it.selvitro.skipper.data.ClosureItem
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test

class CalendarScreensTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Today is taken in the app's Rome zone, so the days chosen here match the ones the screens
     * compute.
     */
    private val today: LocalDate = LocalDate.now(SKIPPER_ROME_ZONE)

    /**
     * Waits up to ten seconds until a node matching the matcher exists or, with present false,
     * until none does.
     */
    private fun ComposeContentTestRule.waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    @Test fun `the calendar shows a seeded outing on its day, and closing the day marks it closed`(): Unit = SignedInBackend().use { b ->
        rule.setContent { CalendarScreen(b.api, {}, {}, {}, {}, initialDay = today.plusDays(2).toString()) }
        rule.waitFor(hasText("Azzurra · James Whitaker"))
        rule.onNodeWithText("Chiudi il giorno").performClick()
        // After the close, the button turns into Riapri il giorno and the day shows Chiuso.
        rule.waitFor(hasText("Riapri il giorno"))
        rule.onNodeWithText("Chiuso").assertExists()
    }

    @Test fun `a 3-day closure made in the sheet is listed, and Riapri removes it`(): Unit = SignedInBackend().use { b ->
        rule.setContent { ClosurePeriodSheet(b.api, "b3", onDismiss = {}) }
        rule.waitFor(hasText(ClosureTexts.CHOOSE))
        rule.onNodeWithText(ClosureTexts.CHOOSE).performClick()
        // The picker scrolls by month from January 1900; its day cells read the full date.
        val to = today.plusDays(2)
        rule.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog()))
            .performScrollToIndex((to.year - 1900) * 12 + to.monthValue - 1)
        val cell = SemanticsMatcher("day ${to.dayOfMonth}") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }
                .any { "${to.year}" in it.text && Regex("\\b${to.dayOfMonth}\\b").containsMatchIn(it.text) }
        }
        rule.onNode(cell and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText(ClosureTexts.CONFIRM_DATE).performClick()
        // Today through two days later is three days inclusive, hence the Chiudi 3 giorni label.
        rule.waitFor(hasText("Chiudi 3 giorni") and hasClickAction())
        rule.onNodeWithText("Chiudi 3 giorni").performClick()
        // The reopen button is found by the accessibility text built from the same closure: boat
        // b3, from today to the chosen end.
        val reopen = hasContentDescription(ClosureTexts.reopenA11y(ClosureItem("b3", "Libeccio", today.toString(), to.toString())))
        rule.waitFor(reopen)
        rule.onNode(reopen).performClick()
        rule.waitFor(reopen, present = false)
    }

    @Test fun `a planning item moved to another boat shows in that boat's lane`(): Unit = SignedInBackend().use { b ->
        val day = today.plusDays(2)
        rule.setContent { PlanningScreen(b.api, {}, day.toString()) }
        val whitaker = hasText("James Whitaker", substring = true)
        // The seeded item starts in boat b1's lane.
        rule.waitFor(whitaker and hasAnyAncestor(hasTestTag("lane-b1")))
        // The weather strip arrives after the lanes and shifts them, so the tap waits for it.
        rule.waitFor(hasText("Meteo", substring = true, ignoreCase = true))
        rule.onNodeWithText("Sposta").performClick()
        rule.onNodeWithText("Su Maestrale").performClick()
        rule.waitFor(whitaker and hasAnyAncestor(hasTestTag("lane-b2")))
        // Not only on screen: the server has it on Maestrale too.
        rule.waitUntil(10_000) { runBlocking { b.api.planning(day.toString()) }.items.first { it.id == "bk5" }.boatId == "b2" }
    }
}
