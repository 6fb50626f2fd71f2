/*
 * Drives the client list, the guest quick actions, the booking sheet and the voucher flow through
 * their Compose screens against a signed-in backend, then checks the results both on screen and
 * through the same api. JUnit builds a fresh instance for each test, so each test gets its own
 * backend, which stop closes afterwards. Screens load asynchronously, so any step that depends on
 * a reply first polls with waitForText for up to ten seconds before it taps or asserts. Text
 * fields are found by the placeholder they show combined with hasSetTextAction.
 */
package it.selvitro.skipper.ui

import androidx.activity.compose.BackDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.skipper.SignedInBackend
import it.selvitro.skipper.data.clientSheet
import it.selvitro.skipper.data.clients
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ClientScreensTest {
    @get:Rule val rule = createComposeRule()
    private val backend = SignedInBackend()
    private val api = backend.api

    @After fun stop() = backend.close()

    /**
     * Polls until at least one node shows the text. Substring matching is the default, so a caller
     * passes false when only the whole text should match, as the new-client check does for an
     * exact name.
     */
    private fun waitForText(text: String, substring: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test fun `a new client shows in the list, a blank name is refused and an edit is kept`() {
        rule.setContent { ClientsScreen(api, onBack = {}) }
        waitForText("Laura Bianchi")
        rule.onNodeWithText("Nuovo cliente").performClick()
        // Tapping add with an empty name must leave the form open and show the blank-name message
        // instead of creating a client.
        rule.onNodeWithText("Aggiungi cliente").performClick()
        waitForText("Scrivi il nome del cliente.")
        rule.onNode(hasSetTextAction() and hasText("Es. Jonas Weber")).performTextInput("Giulia Neri")
        rule.onNode(hasSetTextAction() and hasText("+39 …")).performTextInput("+39 333 444 5566")
        rule.onNodeWithText("Aggiungi cliente").performClick()
        waitForText("Giulia Neri", substring = false)
        rule.onNodeWithText("Giulia Neri").performClick()
        rule.onNode(hasSetTextAction() and hasText("Note private")).performTextInput("Vegetariana")
        rule.onNodeWithText("Salva").performClick()
        waitForText("Cliente aggiornato")
        // Reads the saved client back from the api, so the assertion covers what the server stored
        // and not only what the screen shows; single fails if the name matches no client or
        // several.
        val saved = runBlocking { api.clients() }.clients.single { it.name == "Giulia Neri" }
        assertEquals("+39 333 444 5566" to "Vegetariana", saved.phone to saved.notes)
    }

    @Test fun `the client sheet of a seeded guest shows their services, logs a mail and opens an own service`() {
        var opened: String? = null
        rule.setContent {
            // The callback stores whatever id it receives in opened, and the last step polls until
            // that id is "es5".
            GuestQuickActions(api, "+39 347 111 2233", "laura.bianchi@example.com", "Laura Bianchi", null, "es5", onOpenExternal = { opened = it })
        }
        rule.onNodeWithText("Scheda cliente").performClick()
        waitForText("Transfer")
        // The seeded guest must read as a regular client with two outings, as one exact line.
        rule.onNodeWithText("Cliente abituale · 2 uscite con te").assertExists()
        rule.onNodeWithText("Email").performScrollTo().performClick()
        // Tapping Email must record a contact on the server; the poll reads the client sheet by
        // phone until lastContact.emailAt is filled.
        rule.waitUntil(10_000) { runBlocking { api.clientSheet("+39 347 111 2233", null) }.lastContact.emailAt != null }
        rule.onNodeWithText("Transfer").performScrollTo().performClick()
        rule.waitUntil(10_000) { opened == "es5" }
    }

    @Test fun `the booking sheet's guest opens an own service from the client sheet, and Escape closes the sheet`() {
        var opened: String? = null
        var dismissed = false
        rule.setContent { BkBookingSheet(api, "bk4", onMutated = {}, onDismiss = { dismissed = true }, onOpenExternal = { opened = it }) }
        waitForText("SK-2041")
        // The guest name carries the tag guest-name-link and opens the client sheet, whose
        // Transfer row must then reach onOpenExternal.
        rule.onNodeWithTag("guest-name-link").performClick()
        waitForText("Transfer")
        rule.onNodeWithText("Transfer").performScrollTo().performClick()
        rule.waitUntil(10_000) { opened == "es5" }
        // A back event, dispatched on the idle UI thread, must dismiss the sheet through
        // onDismiss.
        rule.runOnIdle { BackDispatcher.back() }
        assertTrue(dismissed)
    }

    @Test fun `a voucher edit makes a new version, a send records it and the PDF is downloaded`() {
        val home = Files.createTempDirectory("voucher-home").toFile()
        // user.home is pointed at a throwaway directory for this test only. The finally block
        // restores it and deletes that directory, so the change does not carry into later tests in
        // the same JVM.
        val userHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            rule.setContent { GuestQuickActions(api, "+49 170 555 0101", null, "Hans Müller", null, "es1") }
            rule.onNodeWithText("Voucher al cliente").performClick()
            waitForText("versione 1")
            // Replacing the prefilled boarding place must produce version 2, whose line names the
            // changed field.
            rule.onNode(hasSetTextAction() and hasText("Positano")).performTextReplacement("Marina Grande")
            rule.onNodeWithText("Salva le modifiche").performScrollTo().performClick()
            waitForText("versione 2 · cambiati imbarco")
            rule.onNodeWithText("Invia (WhatsApp)").performScrollTo().performClick()
            waitForText("WhatsApp aperto dal tuo telefono")
            rule.onNodeWithText("Anteprima PDF").performScrollTo().performClick()
            waitForText("Voucher-es1-v2.pdf")
            // The downloaded PDF is read from a fixed folder under java.io.tmpdir, named after the
            // service id and the version, and it must begin with the %PDF header bytes.
            val pdf = File(File(System.getProperty("java.io.tmpdir"), "SelviTro Skipper vouchers"), "Voucher-es1-v2.pdf")
            assertTrue(pdf.readBytes().decodeToString(0, 4) == "%PDF")
        } finally {
            System.setProperty("user.home", userHome)
            home.deleteRecursively()
        }
    }
}
