/*
 * Drives the inbox and chat screens end to end against a signed-in backend. It covers the seeded
 * threads, sending in a booking chat and opening a new support thread. Before each test the
 * content switches between ChatScreen and MessagesScreen on one state value: a row click sets the
 * target, and the chat's back action clears it. Every wait has a 20-second limit because the text
 * arrives from network loads. The backend is closed after each test.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import it.selvitro.skipper.SignedInBackend
import it.selvitro.skipper.data.SkipperChatTarget
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class MessagesScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Created per test instance, and closed in stop after each test.
     */
    private val backend = SignedInBackend()

    /** The inbox, and the chat a row opens above it, as Application joins them. */
    @Before fun openInbox() {
        // Keeping the target in Compose state makes setting it recompose into the chat. Setting it
        // back to null returns to the inbox.
        var chat by mutableStateOf<SkipperChatTarget?>(null)
        rule.setContent {
            chat?.let { ChatScreen(backend.api, it) { chat = null } } ?: MessagesScreen(backend.api, {}) { chat = it }
        }
        // Waiting for the support row ensures the inbox has loaded before any test acts.
        waitFor("Assistenza Skipper")
    }

    @After fun stop() = backend.close()

    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Types [text] in the composer, sends it and waits for its bubble, then goes back to the inbox. */
    private fun sendAndBack(text: String) {
        // Send stays disabled on an empty composer and again with only spaces, so blank drafts
        // cannot be sent.
        rule.onNodeWithContentDescription("Invia").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithContentDescription("Invia").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Invia").performClick()
        // Matches a node holding the text that is not an editable field. This keeps the composer's
        // own contents from ending the wait early.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Indietro").performClick()
        // Back in the inbox, the sent text must appear there too, as the thread's preview.
        waitFor("Scrivi all'assistenza")
        waitFor(text)
    }

    @Test fun `the inbox lists the seeded threads with their unread counts`() {
        rule.onNodeWithText("Laura Bianchi · SK-2041").assertExists()
        rule.onNodeWithText("Emily Carter").assertExists()
        rule.onNodeWithText("Da Catalogo apri Nuovo tour, poi invialo in revisione.").assertExists()
        // Exactly three nodes read "1", taken as the unread badges of the seeded threads.
        rule.onAllNodesWithText("1").assertCountEquals(3)
    }

    @Test fun `a message sent in a booking chat shows in it and in the inbox preview`() {
        rule.onNodeWithText("Laura Bianchi · SK-2041").performClick()
        waitFor("a che ora ci troviamo al molo?")
        rule.onNodeWithText("6 persone", substring = true).assertExists()
        sendAndBack("Alle 9:15 al Molo Pennello")
        // After opening Laura's thread and replying, only two "1" nodes remain, so opening it
        // cleared that badge.
        rule.onAllNodesWithText("1").assertCountEquals(2)
    }

    @Test fun `writing to the support opens a new thread`() {
        rule.onNodeWithText("Scrivi all'assistenza").performClick()
        waitFor("Nessun messaggio")
        sendAndBack("Come cambio il logo?")
        // Two nodes with the support title are expected: the new thread now shows alongside what
        // was there before.
        rule.onAllNodesWithText("Assistenza Skipper").assertCountEquals(2)
    }
}
