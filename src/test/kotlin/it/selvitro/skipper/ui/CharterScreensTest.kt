/*
 * Drives the charter screens against a fresh SignedInBackend per test, closed after each one. The
 * tests create a charter that then shows in the calendar, answer and confirm a request, and
 * confirm a printed charter link from two app instances. They also retry a confirmation after a
 * network failure, make a low offer on a gara and decline another.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import it.selvitro.skipper.AppBackend
import it.selvitro.skipper.SignedInBackend
import it.selvitro.skipper.desktop.Application
import it.selvitro.skipper.push.CharterConfirmApi
import it.selvitro.skipper.push.SkipperCharterLink
import java.io.IOException
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Rule
import org.junit.Test

class CharterScreensTest {
    @get:Rule val rule = createComposeRule()
    private val backend = SignedInBackend()
    private val api = backend.api

    @After fun stop() = backend.close()

    /**
     * Waits up to ten seconds until at least count nodes contain the text.
     */
    private fun waitFor(text: String, count: Int = 1) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count }

    /**
     * Finds an editable field by its text, which can be its placeholder or the value it currently
     * holds.
     */
    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text))

    @Test fun `a new charter blocks the boat and shows in that day's calendar, and without a guest it can't be sent`() {
        val day = LocalDate.now(SKIPPER_ROME_ZONE).plusDays(8).toString()
        // This is snapshot state, so setting it from onBack recomposes the content and swaps the
        // form for the calendar of the same day.
        var closed by mutableStateOf(false)
        rule.setContent {
            if (closed) CalendarScreen(api, {}, {}, {}, {}, initialDay = day)
            else NewCharterScreen(api, onBack = { closed = true }, onCreated = {}, CharterPrefill("b3", day))
        }
        waitFor("Tramonto")
        rule.onNodeWithText("Tramonto").performScrollTo().performClick()
        // The send button stays disabled until a guest name is entered.
        rule.onNodeWithText("Blocca la barca").performScrollTo().assertIsNotEnabled()
        field("Nome e cognome").performScrollTo().performTextInput("Teresa Vitale")
        rule.onNodeWithText("Blocca la barca").performScrollTo().performClick()
        waitFor("Barca bloccata")
        // Waits for onBack to run after the creation, then for the guest's name to appear in the
        // calendar.
        rule.waitUntil(10_000) { closed }
        waitFor("Teresa Vitale")
    }

    @Test fun `a reply to a request is kept, an empty one is refused, and the request is confirmed`() {
        rule.setContent { RequestsScreen(api, {}) }
        waitFor("Anna Schmidt")
        rule.onAllNodesWithText("Invia risposta")[0].performClick()
        waitFor("Scrivi una risposta.")
        // The reply is typed into the first editable field on screen.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Sì, ci fermiamo per il bagno.")
        rule.onAllNodesWithText("Invia risposta")[0].performClick()
        waitFor("La tua risposta: Sì, ci fermiamo per il bagno.")
        // Checks the server's copy of request bk7, not only the screen.
        assertEquals("Sì, ci fermiamo per il bagno.", runBlocking { api.requests() }.requests.first { it.id == "bk7" }.hostResponse)
        rule.onAllNodesWithText("Conferma")[0].performClick()
        waitFor("Richiesta confermata")
        // Once confirmed, the request leaves the list.
        rule.onNodeWithText("Anna Schmidt").assertDoesNotExist()
    }

    @Test fun `the app started twice with a printed link confirms the request once, then says it was already handled`() {
        AppBackend.standIn
        val link = SkipperCharterLink.parse("skipper://charter?id=bk8&token=tk-2b8e40d7")
        // Two Application instances side by side open the same link, as if the app were started
        // twice.
        rule.setContent { Row { Box(Modifier.weight(1f)) { Application(link) }; Box(Modifier.weight(1f)) { Application(link) } } }
        // count = 2 waits until both instances show the request.
        waitFor("Richiesta #SK-2049", count = 2)
        rule.onAllNodesWithTag("charter.confirm")[0].performClick()
        waitFor("Confermata ✓")
        rule.onAllNodesWithTag("charter.confirm")[0].performClick()
        // Confirming the same request a second time gets the already-handled message instead of
        // another confirmation.
        waitFor("Richiesta già gestita.")
    }

    @Test fun `a confirmation that can't reach the server can be tried again`() {
        var calls = 0
        // The interceptor throws on the first PATCH only: calls++ == 0 holds just once, and every
        // later request goes through.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().method == "PATCH" && calls++ == 0) throw IOException("offline")
            chain.proceed(chain.request())
        }.build()
        val link = SkipperCharterLink("bk7", "tk-7f3a91c2")
        rule.setContent { CharterConfirmScreen(link, {}, CharterConfirmApi(backend.base, client)) }
        waitFor("Richiesta #SK-2048")
        rule.onNodeWithTag("charter.confirm").performClick()
        // The failed PATCH shows the offline message, and the same button then confirms on the
        // second try.
        waitFor("Connessione assente: riprova.")
        rule.onNodeWithTag("charter.confirm").performClick()
        waitFor("Confermata ✓")
    }

    @Test fun `an offer under the minimum asks to confirm and is then recorded, and another gara is declined`() {
        rule.setContent { GareScreen(api, {}) }
        waitFor("Hotel Palazzo Avino")
        rule.onAllNodesWithText("Proponi una barca")[0].performClick()
        // Clears the prefilled 900 so the price can be typed into the field whose placeholder is
        // Es. 450.
        field("900").performTextClearance()
        field("Es. 450").performTextInput("400")
        rule.onNodeWithText("Manda la proposta").performScrollTo().performClick()
        // 400 is under the minimum, so sending first asks to confirm the price before the offer is
        // recorded.
        waitFor(GareLogic.LOW_PRICE_TITLE)
        rule.onNodeWithText("Confermo il prezzo").performClick()
        waitFor("Proposta mandata alla struttura.")
        waitFor("In attesa della struttura")
        // Declining the other open gara leaves no gara open.
        rule.onNodeWithText("Non mi interessa").performClick()
        rule.onNodeWithText("Rinuncia").performClick()
        waitFor("Nessuna gara aperta")
    }
}
