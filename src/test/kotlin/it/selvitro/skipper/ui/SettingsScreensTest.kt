/*
 * Checks the settings screens end to end: general settings, password, profile, fuel estimate,
 * direct booking and weather. Each test opens its own SignedInBackend with use, so that backend
 * closes when the test body ends. A test sets one screen as content, waits for text shown after
 * loading, and acts through tags, labels or the n-th text field. It then checks the screen and
 * often reads the backend's api with runBlocking to confirm what was stored.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import it.selvitro.skipper.SignedInBackend
import it.selvitro.skipper.data.DirectVertical
import it.selvitro.skipper.data.MemorySessionStore
import it.selvitro.skipper.data.SkipperAuthStore
import it.selvitro.skipper.stubs.DEMO_EMAIL
import it.selvitro.skipper.stubs.DEMO_PASSWORD
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test

class SettingsScreensTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Substring match with a 10-second limit, because screen text appears only after the backend
     * answers.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun `a new fuel price is kept and shows on reopening`(): Unit = SignedInBackend().use { b ->
        var opened by mutableIntStateOf(0)
        rule.setContent { key(opened) { SettingsScreen(b.api, {}, {}) } }
        waitFor("Prezzo gasolio")
        // The port field, then the price field.
        rule.onAllNodes(hasSetTextAction())[1].apply { performTextClearance(); performTextInput("1,92") }
        // The button may lie below the visible area, so it is scrolled into view before the click.
        rule.onNodeWithText("Salva").performScrollTo().performClick()
        waitFor("Impostazioni salvate.")
        opened++
        waitFor("Prezzo gasolio")
        // Finding "1,92" after the rebuild shows the price came back from the backend, not from
        // leftover local state.
        rule.onNodeWithText("1,92").assertExists()
    }

    @Test fun `a password change refuses a wrong current password, then sign-in takes the new one`(): Unit = SignedInBackend().use { b ->
        rule.setContent { PasswordScreen(b.api) {} }
        rule.onNodeWithTag("password-current").performTextInput("sbagliata")
        rule.onNodeWithTag("password-new").performTextInput("maestrale26")
        rule.onNodeWithTag("password-confirm").performTextInput("maestrale26")
        rule.onNodeWithText("Cambia password").performClick()
        waitFor("La password attuale non è corretta.")
        // The new and confirm fields still hold "maestrale26", so only the current password is
        // replaced before retrying.
        rule.onNodeWithTag("password-current").apply { performTextClearance(); performTextInput(DEMO_PASSWORD) }
        rule.onNodeWithText("Cambia password").performClick()
        waitFor("Password aggiornata.")
        // A fresh auth store on in-memory sessions logs in with the new password. The test passes
        // only if this call returns without throwing.
        runBlocking { SkipperAuthStore(MemorySessionStore(), gotrueBaseUrl = b.base).login(DEMO_EMAIL, "maestrale26") }
    }

    @Test fun `a profile edit is saved`(): Unit = SignedInBackend().use { b ->
        var saved = false
        rule.setContent { ProfileScreen(b.api) { saved = true } }
        waitFor("Nome dell'attività")
        rule.onNodeWithTag("profile-city").apply { performTextClearance(); performTextInput("Positano") }
        rule.onNodeWithText("Salva").performScrollTo().performClick()
        // Waits for the onSaved callback to set the flag before reading the stored profile.
        rule.waitUntil(10_000) { saved }
        assertEquals("Positano", runBlocking { b.api.profile() }.companyCity)
    }

    @Test fun `the fuel estimate for two ports and a boat shows litres and cost`(): Unit = SignedInBackend().use { b ->
        rule.setContent { FuelScreen(b.api) {} }
        waitFor("Scegli la barca")
        // Opens the first node showing the field label, then picks the option. Once the first port
        // shows "Positano", the same label leads to the second port field.
        fun pick(field: String, option: String) {
            rule.onAllNodesWithText(field)[0].performClick()
            rule.onNodeWithText(option).performClick()
        }
        pick("Scegli il porto", "Positano")
        pick("Scegli il porto", "Capri · Marina Grande")
        pick("Scegli la barca", "Azzurra")
        // The miles, then the litres per mile, which shows the boat's 1,8.
        rule.onAllNodes(hasSetTextAction())[1].assertTextEquals("1,8").apply { performTextClearance(); performTextInput("2") }
        rule.onNodeWithText("Calcola").performScrollTo().performClick()
        waitFor("Costo")
        // The new consumption is saved on the boat, and the screen shows the server's estimate.
        val e = runBlocking { b.api.fuelEstimate("positano", "capri", "b1") }
        assertEquals(2.0, e.fuelLpnm)
        // The expected texts are built with the same formatters the screen uses, so they match the
        // server's estimate exactly.
        rule.onNodeWithText("${decimalInputText(e.liters)} l").assertExists()
        rule.onNodeWithText(euro(e.cost!!)).assertExists()
    }

    @Test fun `a direct booking switch turned on is kept`(): Unit = SignedInBackend().use { b ->
        rule.setContent { SettingsScreen(b.api, {}, {}) }
        waitFor("Tour in barca")
        // Switching a vertical on opens a confirmation, so the confirm button must be pressed
        // before the change is sent.
        rule.onNodeWithTag("direct-booking-toggle-tour").performClick()
        rule.onNodeWithTag("direct-booking-confirm").performClick()
        waitFor("Vendita immediata attiva per tour in barca.")
        assertTrue(runBlocking { b.api.directBooking() }.isOn(DirectVertical.Tour))
    }

    @Test fun `the weather shows today's hours, then tomorrow's`(): Unit = SignedInBackend().use { b ->
        rule.setContent { WeatherScreen(b.api) {} }
        waitFor("Oggi · ")
        waitFor("06:00")
        rule.onNodeWithContentDescription("Giorno successivo").performClick()
        // Tomorrow is computed in the app's Rome zone, so the date agrees with the screen even
        // when the test machine runs in another zone.
        val tomorrow = LocalDate.now(SKIPPER_ROME_ZONE).plusDays(1).toString()
        waitFor("Domani · " + CalendarText.dayTitle(tomorrow))
        waitFor(weatherSummaryLine(runBlocking { b.api.weather(tomorrow) }.summary))
    }
}
