/*
 * Checks the direct-booking rules and the decimal input helpers without any UI. needsConfirmation,
 * isNotReady, errorMessage and shouldRemind take plain values or exceptions and return a decision
 * or user-facing text. parseDecimalInput and decimalInputText convert between Italian-style field
 * text and Double.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.DirectBookingLogic
import it.selvitro.skipper.data.DirectBookingSettings
import it.selvitro.skipper.data.SkipperApiException
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Test

class SettingsRulesTest {
    @Test fun `only turning a vertical on asks for confirmation`() {
        // Only the off-to-on change asks for confirmation.
        assertTrue(DirectBookingLogic.needsConfirmation(old = false, new = true))
        assertFalse(DirectBookingLogic.needsConfirmation(old = true, new = false))
        assertFalse(DirectBookingLogic.needsConfirmation(old = true, new = true))
    }

    @Test fun `a failed toggle says why, and only a 503 means not ready`() {
        // Only status 503 counts as not ready; 500 does not.
        assertTrue(DirectBookingLogic.isNotReady(SkipperApiException.Server(503, null)))
        assertFalse(DirectBookingLogic.isNotReady(SkipperApiException.Server(500, null)))
        assertEquals("Non ancora disponibile.", DirectBookingLogic.errorMessage(SkipperApiException.Server(503, null)))
        assertTrue("connessione" in DirectBookingLogic.errorMessage(SkipperApiException.Offline()))
        assertTrue("Sessione scaduta" in DirectBookingLogic.errorMessage(SkipperApiException.Unauthorized()))
        assertTrue("un minuto" in DirectBookingLogic.errorMessage(SkipperApiException.RateLimited()))
        // An exception outside SkipperApiException falls back to the generic retry message.
        assertEquals("Impostazione non salvata, riprova tra poco.", DirectBookingLogic.errorMessage(IllegalStateException()))
    }

    @Test fun `the reminder shows while a vertical is off and it was not dismissed`() {
        val bothOn = DirectBookingSettings(buildJsonObject { put("boat", JsonPrimitive(true)); put("tour", JsonPrimitive(true)) })
        // "tour" holds the string "true", not a boolean, and is treated as off, which is why the
        // reminder shows.
        val tourOff = DirectBookingSettings(buildJsonObject { put("boat", JsonPrimitive(true)); put("tour", JsonPrimitive("true")) })
        assertTrue(DirectBookingLogic.shouldRemind(tourOff, dismissed = false))
        assertFalse(DirectBookingLogic.shouldRemind(tourOff, dismissed = true))
        assertFalse(DirectBookingLogic.shouldRemind(bothOn, dismissed = false))
        // Settings not yet loaded (null) never trigger the reminder.
        assertFalse(DirectBookingLogic.shouldRemind(null, dismissed = false))
    }

    @Test fun `the fuel fields read Italian decimals and refuse what is not a positive number`() {
        assertEquals(1.85, parseDecimalInput(" 1,85 "))
        assertEquals(2.4, parseDecimalInput("2.4"))
        // Zero, negatives, text, empty input and thousands-grouped "1.234,5" all give null,
        // because only a positive plain decimal is accepted.
        listOf("", "0", "-2", "abc", "1.234,5").forEach { assertNull(parseDecimalInput(it), it) }
        assertEquals("2", decimalInputText(2.0))
        assertEquals("1,5", decimalInputText(1.5))
        // Whole values show with no decimal part, and 1.001 shows as "1", so tiny fractions are
        // rounded away. Null shows as an empty field.
        assertEquals("1", decimalInputText(1.001))
        assertEquals("", decimalInputText(null))
    }
}
