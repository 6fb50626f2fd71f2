package it.selvitro.skipper.desktop

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import it.selvitro.skipper.AppBackend
import it.selvitro.skipper.SkipperAppGraph
import it.selvitro.skipper.stubs.DEMO_EMAIL
import it.selvitro.skipper.stubs.DEMO_PASSWORD
import org.junit.Before
import org.junit.Rule
import org.junit.Test

class ApplicationTest {
    @get:Rule val rule = createComposeRule()

    @Before fun startSignedOut() {
        AppBackend.standIn
        // The graph is shared across tests, so logging out first makes each test start on the
        // login screen.
        SkipperAppGraph.auth.logout()
        rule.setContent { Application() }
        waitFor("Accedi")
    }

    /**
     * Waits up to 60 seconds for any node whose text contains the given text.
     */
    private fun waitFor(text: String) = rule.waitUntil(60_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signIn(email: String, password: String) {
        // The login form's first editable field takes the email and the second takes the password.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        rule.onNodeWithText("Accedi").performClick()
    }

    @Test fun `the demo operator signs in to the home`() {
        signIn(DEMO_EMAIL, DEMO_PASSWORD)
        waitFor("Costiera Charter")
        rule.onNodeWithText("PROSSIMO SERVIZIO", substring = true).assertExists()
    }

    @Test fun `a wrong password shows the error and stays on the login`() {
        signIn(DEMO_EMAIL, "sbagliata")
        waitFor("Email o password non validi.")
        rule.onNodeWithText("Accedi").assertExists()
    }

    @Test fun `a sign-up creates an account that then signs in`() {
        rule.onNodeWithText("Iscriviti come operatore nautico").performClick()
        // Each sign-up step moves on through the same tagged primary button, which is scrolled
        // into view first.
        fun next() = rule.onNodeWithTag("onboarding-primary-button").performScrollTo().performClick()
        rule.onNodeWithText("Gommone").performClick(); next(); waitFor("DOVE OPERI")
        rule.onNodeWithText("Italia", substring = true).performClick(); next(); waitFor("ACCESSO")
        mapOf("first-name" to "Marta", "last-name" to "Ferri", "email" to "marta@ferri.test",
            "phone" to "+39 333 0000000", "password" to "vela2026!").forEach { (tag, text) ->
            rule.onNodeWithTag("onboarding-$tag").performTextInput(text)
        }
        next()
        rule.onNodeWithTag("onboarding-business-name").performTextInput("Ferri Vela")
        rule.onNodeWithTag("onboarding-vat").performTextInput("IT09876543210")
        next()
        rule.onNodeWithText("Accetto", substring = true).performScrollTo().performClick(); next()
        // Seeing Esci and the business name shows the sign-up ended already signed in, with no
        // separate login.
        waitFor("Esci")
        waitFor("Ferri Vela")
        rule.onNodeWithText("Esci").performClick()
        waitFor("Accedi")
        signIn("marta@ferri.test", "vela2026!")
        waitFor("Esci")
    }
}
