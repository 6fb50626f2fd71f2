/*
 * Tests the onboarding wizard's rules on one fully filled state, padded with spaces. The rules are
 * per-step validity for steps 1 to 5, the payload sent on completion, and the captions and summary
 * lines. Each negative case uses copy() to change one field, so every failing assertion ties one
 * rule to one step.
 */
package it.selvitro.skipper.ui

import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OnboardingLogicTest {
    /**
     * The padding, the lowercase province and the "unknown" boat type are there to show what the
     * payload trims, uppercases and drops.
     */
    private val filled = OnboardingState(
        boatTypes = setOf("rib", "unknown", "sailboat"), country = "it",
        firstName = " Anna ", lastName = "Riva ", email = " anna@riva.it ", phone = " 333 ", password = " secret12",
        inviteCode = " INV ", businessName = " Riva Srl ", vatNumber = " IT0123 ",
        street = " Via Roma 1 ", zip = " 00100 ", city = " Roma ", province = " rm ", termsAccepted = true,
    )

    @Test fun `each step is valid only when its fields are`() {
        (1..5).forEach { assertTrue(isStepValid(it, filled), "step $it") }
        // Step numbers outside 1..5 are never valid, even with every field filled.
        assertFalse(isStepValid(0, filled))
        assertFalse(isStepValid(6, filled))
        assertFalse(isStepValid(1, filled.copy(boatTypes = emptySet())))
        assertFalse(isStepValid(2, filled.copy(country = null)))
        assertFalse(isStepValid(3, filled.copy(firstName = " ")))
        // An address with nothing after "@" fails. A seven-character password fails, while the
        // eight-character " secret12" passes.
        assertFalse(isStepValid(3, filled.copy(email = "anna@")))
        assertFalse(isStepValid(3, filled.copy(password = "1234567")))
        assertFalse(isStepValid(4, filled.copy(vatNumber = "")))
        assertFalse(isStepValid(5, filled.copy(termsAccepted = false)))
    }

    @Test fun `the payload is trimmed, uppercased and keeps listed boat types in list order`() {
        val payload = buildOnboardPayload(filled)
        assertEquals("Anna", payload.account.firstName)
        assertEquals("anna@riva.it", payload.account.email)
        // The password is the one field kept untrimmed: its leading space survives.
        assertEquals(" secret12", payload.account.password)
        assertEquals("Riva Srl", payload.company.businessName)
        assertEquals("RM", payload.company.province)
        assertEquals("INV", payload.inviteToken)
        // "unknown" is dropped. The order puts sailboat before rib, unlike the set's insertion
        // order, so it follows a fixed list.
        assertEquals(listOf("sailboat", "rib"), payload.boatTypes)
        assertEquals("IT", payload.country)
        // A null country becomes an empty string in the payload.
        assertEquals("", buildOnboardPayload(OnboardingState()).country)
    }

    @Test fun `the captions and the primary label follow the step`() {
        assertEquals("Iscrizione \u00b7 1 di 5 \u00b7 Cosa metti a noleggio", onboardingCaption(1))
        assertTrue(onboardingCaption(5).endsWith("Ultimo passo"))
        assertEquals("Continua", onboardingPrimaryLabel(4, false))
        assertEquals("Completa iscrizione", onboardingPrimaryLabel(5, false))
        assertEquals("Attivazione in corso\u2026", onboardingPrimaryLabel(1, true))
    }

    @Test fun `the summary lines drop blank parts`() {
        // Parts are joined as "street, zip city (PROVINCE)", and an empty state gives an empty
        // line with no stray separators.
        assertEquals("Via Roma 1, 00100 Roma (RM)", companyAddressLine(filled))
        assertEquals("", companyAddressLine(OnboardingState()))
        // With country "xx" only the boat labels remain, so an unknown country adds nothing to the
        // line.
        assertEquals("Barca a vela \u00b7 Gommone", fleetAndCountryLine(filled.copy(country = "xx")))
    }
}
