/*
 * Checks pure voucher and client-sheet rules with no UI: the voucher form's diff and patch, the
 * gate that lets one voucher action run at a time, when a client query can be built, and the
 * Italian texts ClientVoucherText gives for faults, history, sends, versions, contacts and
 * ratings. Each assertion pairs a concrete input with its exact output, so each one also serves as
 * a worked example of the format.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.ClientServiceItem
import it.selvitro.skipper.data.ClientSheet
import it.selvitro.skipper.data.ClientSheetQuery
import it.selvitro.skipper.data.OperatorVoucherFields
import it.selvitro.skipper.data.VoucherState
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ClientVoucherRulesTest {
    /**
     * The voucher as loaded; the form checks diff against these values and against a baseline that
     * differs only in time.
     */
    private val loaded = OperatorVoucherFields("2025-07-05", "09:00", "Positano", pax = 4, locale = "it")

    @Test fun `the voucher patch holds only edited editable keys, against the loaded snapshot`() {
        // isChanged compares with the baseline, so time counts as changed, while hasEdits compares
        // with the loaded fields, which are still untouched.
        val form = VoucherFormState(loaded, baseline = loaded.copy(time = "10:00"), editable = setOf("pickup", "time", "pax"))
        assertTrue(form.isChanged("time"))
        assertFalse(form.hasEdits)
        // pickup and pax are editable and differ from the loaded values, so they enter the patch,
        // with pickup as an explicit null. date also differs but is not in editable, so it is left
        // out.
        val edited = form.copy(fields = loaded.copy(pickup = null, pax = 6, date = "2025-07-06"))
        assertEquals(mapOf("pickup" to null, "pax" to 6), edited.patch())
        // The JSON keeps the null value and adds baseVersion, the version the edit started from.
        assertEquals("""{"fields":{"pickup":null,"pax":6},"baseVersion":3}""", edited.patchJson(3))
        // A change only to a non-editable key counts as no edit, and reset goes back to the loaded
        // fields.
        assertFalse(edited.copy(fields = loaded.copy(date = "2025-07-06")).hasEdits)
        assertFalse(edited.reset().hasEdits)
    }

    @Test fun `the action gate lets one action run at a time`() {
        // Only one action may run at a time: begin returns false for any action, the same one
        // included, until end is called.
        val gate = VoucherActionGate()
        assertTrue(gate.begin(VoucherActionGate.Action.Save))
        assertFalse(gate.begin(VoucherActionGate.Action.Save))
        assertFalse(gate.begin(VoucherActionGate.Action.Preview))
        gate.end()
        assertTrue(gate.begin(VoucherActionGate.Action.Send))
    }

    @Test fun `a client query needs eight phone digits or an email with at`() {
        // "347 12" has five digits, fewer than the eight needed, and "mario.it" has no @. Neither
        // contact is kept, so no query is made.
        assertNull(ClientSheetQuery.of("347 12", "mario.it", "Mario"))
        // The phone is trimmed but otherwise kept as typed, and its ten digits are counted past
        // the plus, the spaces and the dash. The email is dropped, and the phone alone still makes
        // the query.
        assertEquals(ClientSheetQuery("+39 347-1234", null, "Mario"), ClientSheetQuery.of(" +39 347-1234 ", "mario.it", "Mario"))
        // The email is trimmed and is enough on its own; the name is passed through as given.
        assertEquals(ClientSheetQuery(null, "a@b.it", null), ClientSheetQuery.of(null, " a@b.it", null))
    }

    @Test fun `fault messages follow status and code`() {
        val t = ClientVoucherText
        // Status 409 with code versione_superata gives the reload message. For 422 the
        // emailMissing flag picks between the missing-email and invalid-email wording. 404 and 429
        // give fixed texts here, and 500 falls back to a line that shows the status number.
        assertEquals("Il voucher è stato modificato da un altro dispositivo: lo ricarico.", t.faultMessage(409, "versione_superata", "x"))
        assertEquals("Manca l'email del cliente: scrivila qui sotto e invia di nuovo.", t.faultMessage(422, "email non valida", null, emailMissing = true))
        assertEquals("Email non valida.", t.faultMessage(422, "email non valida", null))
        assertEquals("Non trovato fra i tuoi.", t.faultMessage(404, null, ""))
        assertEquals("Troppe richieste, riprova tra poco.", t.faultMessage(429, null, "x"))
        assertEquals("Errore del server (500).", t.faultMessage(500, null, null))
    }

    @Test fun `history, send and version lines`() {
        val t = ClientVoucherText
        val item = ClientServiceItem("s1", "ext_services", "bk", "SK-1", "2025-07-05", null, "Capri", "cancelled", cancelledByClient = true)
        // A cancelled item with no voucher reads as not yet sent, and a voucher with no send data
        // reads as saved but unsent. An own item with a send shows the day, the channel and the
        // day it was opened, so 2025-07-04T10:00:00Z shows as 4 lug.
        assertEquals("Voucher non ancora inviato", t.voucherLine(item))
        assertEquals("Voucher SelviTro salvato, non ancora inviato", t.voucherLine(item.copy(voucher = ClientServiceItem.Voucher(1))))
        assertEquals(
            "Voucher inviato il 4 lug su WhatsApp · aperto il 5 lug",
            t.voucherLine(item.copy(source = "own", voucher = ClientServiceItem.Voucher(1, "2025-07-04T10:00:00Z", "whatsapp", "2025-07-05T10:00:00Z"))),
        )
        assertEquals("Prenotazione SelviTro · SK-1", t.historySubtitle(item))
        assertEquals("disdetta dal cliente", t.historyStatus(item))
        // A readable date gets its weekday and the time; an unreadable one falls back to a fixed
        // line.
        assertEquals("Sab 5 lug · 09:00", t.dayTime("2025-07-05", "09:00"))
        assertEquals("Data da definire", t.dayTime("luglio", null))
        val failed = VoucherState.Send(1, "email", "a@b.it", "2025-07-04T10:00:00Z", openedAt = "2025-07-04T11:00:00Z", error = "bounce")
        // An error outranks openedAt on the same send, so the failed email reads as not sent even
        // though it was opened. A channel with no sends reads as never sent.
        assertEquals("non partito il 4 lug", t.channelStatus(listOf(failed), "email"))
        assertEquals("aperto il 4 lug", t.channelStatus(listOf(failed.copy(error = null)), "email"))
        assertEquals("mai inviato", t.channelStatus(listOf(failed), "whatsapp"))
        assertEquals("email a a@b.it non partita (bounce)", t.sendLine(failed))
        // The changed keys follow the version number as Italian labels; a version with none reads
        // as created by you.
        assertEquals("versione 2 · cambiati imbarco, nota al cliente", t.versionLine(VoucherState.Version(2, "x", listOf("pickup", "noteToClient"))))
        assertEquals("creato da te", t.versionLine(VoucherState.Version(1, "x")))
        assertEquals("Salva le modifiche e invia (email + WhatsApp)", t.primaryLabel(true, email = true, whatsapp = true))
        assertEquals("Scegli dove inviarlo", t.primaryLabel(true, email = false, whatsapp = false))
        // The email time "bad" cannot be read and gets no line. The other contacts come newest
        // first, so the 3 July call comes before the 1 July WhatsApp.
        val contacts = t.contactLines(ClientSheet.LastContact(whatsappAt = "2025-07-01T08:00:00Z", callAt = "2025-07-03T08:00:00Z", emailAt = "bad"))
        assertEquals(listOf("Chiamata dal tuo numero", "WhatsApp dal tuo numero"), contacts.map { it.title })
        // The average 4.349 is shown with one decimal and a comma, as 4,3. A count of 1 gives no
        // regular-client tag.
        assertEquals("4,3 ★", t.ratingLabel(ClientSheet.Rating(3, 4.349)))
        assertNull(t.regularTag(1))
    }
}
