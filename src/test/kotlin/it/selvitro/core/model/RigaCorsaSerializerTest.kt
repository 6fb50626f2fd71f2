/*
 * Tests RigaCorsa decoding through bkJson. It checks how a missing text is filled in, what happens
 * to fields of the wrong JSON type, and that encoding then decoding gives an equal row.
 */
package it.selvitro.core.model

import org.junit.Test
import kotlin.test.assertEquals

class RigaCorsaSerializerTest {
    private fun read(json: String) = bkJson.decodeFromString(RigaCorsa.serializer(), json)

    @Test fun `text is rebuilt from label and value when absent`() {
        assertEquals("Ritiro 10 giu", read("""{"kind":"pickup","label":"Ritiro","value":"10 giu"}""").text)
        // With no label, the rebuilt text is the value alone, with no leading space.
        assertEquals("10 giu", read("""{"value":"10 giu"}""").text)
    }

    @Test fun `an explicit text wins and non-string fields count as absent`() {
        // note, a text field, is sent as a number and reads as null, while amount keeps its
        // numeric value.
        val row = read("""{"kind":"note","label":"A","value":"B","text":"Solo testo","note":7,"amount":12.5}""")
        assertEquals("Solo testo", row.text)
        assertEquals(null, row.note)
        assertEquals(12.5, row.amount)
    }

    @Test fun `what is written reads back the same`() {
        val row = RigaCorsa("pickup", "Ritiro", "10 giu", "Ritiro 10 giu", "porto", "extra", 5.0)
        assertEquals(row, read(bkJson.encodeToString(RigaCorsa.serializer(), row)))
    }
}
