/*
 * Exercises the fleet catalogue and the boat editor through Compose: switching the sale mode,
 * creating a boat, saving listino prices, the publish check and a photo upload. Each test instance
 * gets its own backend, which is closed after the test. shows polls for up to ten seconds and by
 * default matches the whole text. field finds an input through the placeholder text in the
 * unmerged tree, and tap scrolls before clicking so buttons off screen can be pressed.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import it.selvitro.skipper.SignedInBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import java.io.File
import kotlin.test.assertEquals

/** The catalogue and the boat editor against the stand-in (b3 is the seeded Libeccio, a draft). */
class FleetScreenTest {
    @get:Rule val rule = createComposeRule()
    private val backend = SignedInBackend()

    @After fun close() = backend.close()

    private fun shows(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The first text field showing [placeholder] ("Es. 12" is both the seats and the certified seats). */
    private fun field(placeholder: String): SemanticsNodeInteraction =
        rule.onAllNodes(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true).onFirst()

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun `changing a boat's sale mode shows the new mode`() {
        rule.setContent { FleetScreen(backend.api, 0, {}, {}, {}) }
        shows("Maestrale")
        // Tapping the current mode opens the choices, and Ibrida is picked from them.
        rule.onNodeWithText("Condivisa").performClick()
        rule.onNodeWithText("Ibrida").performClick()
        // The change counts as done when Condivisa is gone and Ibrida shows exactly once, which
        // also means the list of choices has closed.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("Condivisa").fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodesWithText("Ibrida").fetchSemanticsNodes().size == 1
        }
    }

    @Test fun `a new boat saved from the editor shows in the catalogue`() {
        // The content switches from the editor to the catalogue when the editor's back callback
        // runs.
        var editing by mutableStateOf(true)
        rule.setContent {
            if (editing) BoatEditScreen(backend.api, null, onBack = { editing = false }, onSaved = {})
            else FleetScreen(backend.api, 0, {}, {}, {})
        }
        field("Es. Gozzo Aprea 7,50").performTextInput("Grecale")
        tap("Crea la barca")
        // A name alone is not enough: saving without seats shows the missing-seats message.
        shows("Indica quanti posti ha la barca.")
        field("Es. 12").performTextInput("6")
        tap("Crea la barca")
        // Once the boat exists, the editor offers Pubblica. Going back must list Grecale with 6
        // posti.
        shows("Pubblica")
        rule.onNodeWithContentDescription("Indietro").performClick()
        shows("Grecale")
        rule.onNodeWithText("6 posti").assertExists()
    }

    @Test fun `saving listino prices shows the on-sale count`() {
        rule.setContent { BoatEditScreen(backend.api, "b3", {}, {}) }
        // Listino controls are found by test tags built from names such as positano and capri. The
        // net input sits inside the tagged node, hence hasAnyAncestor on the unmerged tree.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("listino-chip-positano").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("listino-chip-positano").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("listino-net-positano-capri-full")), useUnmergedTree = true).performTextInput("650")
        rule.onNodeWithTag("listino-save").performScrollTo().performClick()
        // One net price entered gives one price on sale, both in the save message and in the chip
        // count.
        shows("Salvato: 1 prezzo in vendita.")
        rule.onNodeWithText("1 in vendita").assertExists()
    }

    @Test fun `publishing a boat that lacks data shows what is missing`() {
        rule.setContent { BoatEditScreen(backend.api, "b3", {}, {}) }
        shows("Pubblica")
        // Publishing b3 is refused while data is missing: the message names the description, and
        // the boat stays Bozza.
        tap("Pubblica")
        shows("Per pubblicare manca: descrizione", substring = true)
        rule.onNodeWithText("Bozza").assertExists()
    }

    @Test fun `an uploaded photo shows on the boat`() {
        // A PNG file from disk serves as the picked photo, converted by readPickedJpeg with
        // whatever quality and size the caller asks for.
        val photo = object : PickedPhoto {
            override suspend fun readJpeg(quality: Int, maxSide: Int) = readPickedJpeg(File("stubs/standin-media/azzurra.png"), quality, maxSide)
        }
        // The photo is added through the helper before the screen opens, starting from the boat's
        // current images; the result is the new list of images.
        val images = runBlocking { addBoatPhoto(backend.api, "b3", backend.api.boatDetail("b3").boat!!.images!!, photo) }
        rule.setContent { BoatEditScreen(backend.api, "b3", {}, {}) }
        // The editor must show a photo whose content description carries the size of the new list,
        // and that size must be 2.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Foto ${images.size}").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, images.size)
    }
}
