/*
 * Drives the tour editor and catalogue screens against a signed-in backend. The tests cover
 * creating a service with validation, switching the edited id in place, and refusing publication
 * when requirements are missing. Each test instance gets its own backend, closed after the test.
 * The helpers wait for exact or partial text and find text fields by placeholder.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import it.selvitro.skipper.SignedInBackend
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test

/** The tour editor against the stand-in (p2 is the seeded "Tramonto a Positano", a draft with no prices). */
class TourEditScreenTest {
    @get:Rule val rule = createComposeRule()
    private val backend = SignedInBackend()

    @After fun close() = backend.close()

    /**
     * Exact match by default; pass substring for partial text.
     */
    private fun shows(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The placeholder is a child node, not the field's own text, so the search runs on the
     * unmerged tree and takes the first field that contains it.
     */
    private fun field(placeholder: String) =
        rule.onAllNodes(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true).onFirst()

    @Test fun `a new service with a price for one boat is created and shows in the catalogue`() {
        // Flipping this flag, as onBack does, swaps the editor for the fleet screen in the same
        // composition.
        var editing by mutableStateOf(true)
        rule.setContent {
            if (editing) TourEditScreen(backend.api, null, onBack = { editing = false }, onSaved = {})
            else FleetScreen(backend.api, 0, {}, {}, {})
        }
        shows("Crea il servizio")
        // Submitting with every field empty must show the required-name error first.
        rule.onNodeWithText("Crea il servizio").performScrollTo().performClick()
        shows("Il nome del servizio serve sempre.")
        field("Es. Capri da Amalfi").performTextInput("Grotta dello Smeraldo")
        field("manca il porto").performScrollTo().performTextInput("Amalfi")
        field("Es. 600").performTextInput("700")
        rule.onNodeWithText("Crea il servizio").performScrollTo().performClick()
        // "Online sul sito" appears once the service exists, which marks the create as finished.
        shows("Online sul sito")
        rule.onNodeWithContentDescription("Indietro").performClick()
        shows("Servizi")
        rule.onNodeWithText("Servizi").performClick()
        shows("Grotta dello Smeraldo")
        // The one price entered for one boat shows as "1 prezzo a listino".
        rule.onNodeWithText("1 prezzo a listino").assertExists()
    }

    @Test fun `a service opened in place of another is saved to its own record`() {
        var id by mutableStateOf<String?>("p2")
        rule.setContent { TourEditScreen(backend.api, id, {}, {}) }
        shows("Tramonto a Positano")
        // Changing the id while the editor stays composed must load p1 in place of p2.
        id = "p1"
        shows("Capri e Faraglioni")
        rule.onNodeWithText("Salva").performScrollTo().performClick()
        shows("Servizio salvato.")
        // p2 keeps its own name, so the save after the switch went to p1's record, not the one
        // opened first.
        assertEquals("Tramonto a Positano", runBlocking { backend.api.productDetail("p2") }.product?.name)
    }

    @Test fun `publishing a service that lacks what publishing needs shows what is missing`() {
        rule.setContent { TourEditScreen(backend.api, "p2", {}, {}) }
        shows("Online sul sito")
        // The single toggleable node is taken to be the publishing switch.
        rule.onNode(isToggleable()).performClick()
        shows("Per pubblicare manca: almeno una riga di listino", substring = true)
        // After the refusal the service still reads "Bozza".
        rule.onNodeWithText("Bozza").assertExists()
    }
}
