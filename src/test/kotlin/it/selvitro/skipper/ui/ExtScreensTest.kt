package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import it.selvitro.skipper.SignedInBackend
import it.selvitro.skipper.data.SkipperApiException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import java.time.LocalDate
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ExtScreensTest {
    @get:Rule val rule = createComposeRule()
    private val backend = SignedInBackend()
    private val api = backend.api

    @After fun stop() = backend.close()

    private fun waitForText(text: String, substring: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))

    /** A transfer today for 150 €, to be collected on board. */
    private fun newService(fields: Map<String, Any?> = emptyMap()) = runBlocking {
        api.createExtService(
            mapOf("kind" to "transfer", "date" to LocalDate.now().toString(), "time" to "19:00", "price" to 150.0, "balanceAmount" to 150.0, "guestName" to "Pia Neri") + fields,
        ).service
    }

    @Test fun `a new external service shows in its detail, and with no price it can't be saved`() {
        var shown by mutableStateOf<String?>(null)
        rule.setContent {
            shown?.let { ExtServiceDetailScreen(api, it, 0, {}, {}, {}) } ?: ExtServiceEditScreen(api, onBack = {}, onSaved = {})
        }
        waitForText("Barca propria")
        rule.onNodeWithText("Transfer").performClick()
        field("Nome del cliente").performScrollTo().performTextInput("Marco Test")
        rule.onNodeWithText("Salva servizio esterno").performScrollTo().assertIsNotEnabled()
        field("importo").performScrollTo().performTextInput("180")
        rule.onNodeWithText("Salva servizio esterno").performScrollTo().performClick()
        waitForText("Servizio esterno salvato.")
        shown = runBlocking { api.extServicesByDate(LocalDate.now().toString()) }.services.single { it.guestName == "Marco Test" }.id
        waitForText("Marco Test")
        rule.onNodeWithText("Transfer", substring = true).assertExists()
        assertTrue(rule.onAllNodesWithText(euro(180.0)).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun `collecting the balance shows it collected, and an unreadable amount is refused`() {
        val s = newService()
        rule.setContent { ExtServiceDetailScreen(api, s.id, 0, {}, {}, {}) }
        waitForText("Registra incasso")
        rule.onNodeWithText("Registra incasso").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("150.0")).performTextInput("x")
        rule.onNodeWithText("Registra").performClick()
        waitForText("Importo non valido.")
        rule.onNodeWithText("Registra incasso").performScrollTo().performClick()
        rule.onNodeWithText("Registra").performClick()
        waitGone("Da incassare")
    }

    @Test fun `deleting the service removes it and leaves the detail`() {
        val s = newService()
        var left = false
        rule.setContent { ExtServiceDetailScreen(api, s.id, 0, { left = true }, {}, {}) }
        waitForText("Elimina")
        rule.onNodeWithText("Elimina").performScrollTo().performClick()
        rule.onAllNodesWithText("Elimina").onLast().performClick()
        rule.waitUntil(10_000) { left }
        assertFailsWith<SkipperApiException> { runBlocking { api.extService(s.id) } }
    }

    @Test fun `a new supplier shows in its tab, and archiving then restoring it moves it out and back`() {
        rule.setContent { CounterpartsScreen(api, onBack = {}) }
        waitForText("Nuovo fornitore")
        rule.onNodeWithText("Nuovo fornitore").performClick()
        rule.onNodeWithText("Salva").assertIsNotEnabled()
        field("Es. Hotel Sole, Agenzia Capri Tour").performTextInput("Hotel Prova")
        rule.onNodeWithText("Salva").performClick()
        waitForText("Fornitore aggiunto.")
        rule.onNodeWithText("Hotel Prova").performScrollTo().performClick()
        rule.onNodeWithText("Archivia").performScrollTo().performClick()
        rule.onAllNodesWithText("Archivia").onLast().performClick()
        waitForText("Scheda archiviata.")
        waitGone("Hotel Prova")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Hotel Prova").performScrollTo().performClick()
        rule.onNodeWithText("Ripristina").performScrollTo().performClick()
        waitForText("Scheda ripristinata.")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Hotel Prova").assertExists()
    }

    @Test fun `the accounting month shows the totals of its services, and settling a supplier clears what it owes`() {
        val supplier = runBlocking { api.createCounterpart(mapOf("kind" to "supplier", "name" to "Agenzia Prova")) }.counterpart
        val s = newService(mapOf("supplierId" to supplier.id, "price" to 200.0, "balanceAmount" to null))
        runBlocking { api.collectExtService(s.id, 50.0) }
        val month = runBlocking { api.extServicesByMonth(currentMonthKey()) }.services
        rule.setContent { AccountingScreen(api, onBack = {}, onOpenExternal = {}) }
        waitForText(euro(month.sumOf { it.ledger.avere }), substring = false)
        assertTrue(rule.onAllNodesWithText(euro(month.sumOf { it.ledger.incasso })).fetchSemanticsNodes().isNotEmpty())
        rule.onNode(hasText("Agenzia Prova") and hasClickAction()).performScrollTo().performClick()
        waitForText(euro(150.0), substring = false)
        rule.onNodeWithText("Salda fornitore").performScrollTo().performClick()
        waitForText("Fornitore saldato.")
        waitGone(euro(150.0))
    }
}
