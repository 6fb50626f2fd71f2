/*
 * Reads and writes a RigaCorsa as a JSON object, working on whole JSON elements rather than on
 * declared fields. Decoding pulls out the object, reads each key through a string-only accessor,
 * and rebuilds missing text from label and value. Encoding always writes all seven keys, so output
 * from serialize reads back the same way.
 */
package it.selvitro.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * Serializer di [RigaCorsa] tollerante a due schemi, con `note`, `pricing` e
 * `amount` opzionali:
 *  - `{kind, label, value, text?, ...}` → letto così;
 *  - `{kind, text}` (senza label/value) → label/value vuoti, testo preso da
 *    `text`, senza raddoppi.
 *
 * Quando `text` manca viene ricomposto da label+value, così nessun consumer
 * perde l'informazione.
 *
 * Decodifica via [JsonDecoder]: se l'input non è JSON o non è un oggetto torna
 * una riga vuota. I campi testuali sono letti solo se primitive stringa,
 * altrimenti valgono come assenti. In scrittura accetta solo un [JsonEncoder].
 */
object RigaCorsaSerializer : KSerializer<RigaCorsa> {

    /**
     * The descriptor declares no elements, because both directions bypass field-by-field encoding
     * and handle a whole JsonElement.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("it.selvitro.core.model.RigaCorsa")

    override fun deserialize(decoder: Decoder): RigaCorsa {
        val obj = (decoder as? JsonDecoder)?.decodeJsonElement() as? JsonObject
            ?: return RigaCorsa()

        // Gives null for a missing key, a nested object or array, JSON null, and number or boolean
        // primitives, since only quoted strings pass the isString check.
        fun JsonObject.str(key: String): String? =
            this[key]?.let { it as? JsonPrimitive }
                ?.takeIf { it.isString }
                ?.content

        val label = obj.str("label").orEmpty()
        val value = obj.str("value").orEmpty()
        val explicitText = obj.str("text").orEmpty()
        // An explicit text always wins. Otherwise the non-empty parts are joined: label "Ritiro"
        // and value "10 giu" give "Ritiro 10 giu". A lone value "10 giu" gives "10 giu" with no
        // stray space.
        val text = explicitText.ifEmpty { listOf(label, value).filter { it.isNotEmpty() }.joinToString(" ") }

        return RigaCorsa(
            kind = obj.str("kind").orEmpty(),
            label = label,
            value = value,
            text = text,
            note = obj.str("note")?.ifBlank { null },
            // Letto solo se è una primitiva stringa.
            pricing = (obj["pricing"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content,
            amount = (obj["amount"] as? JsonPrimitive)
                ?.takeIf { it !is JsonNull }?.doubleOrNull,
        )
    }

    override fun serialize(encoder: Encoder, value: RigaCorsa) {
        val json = encoder as? JsonEncoder ?: error("RigaCorsa si serializza solo in JSON")
        json.encodeJsonElement(
            buildJsonObject {
                // Null note, pricing or amount are written as explicit JSON null rather than
                // omitted.
                put("kind", value.kind)
                put("label", value.label)
                put("value", value.value)
                put("text", value.text)
                put("note", value.note)
                put("pricing", value.pricing)
                put("amount", value.amount)
            },
        )
    }
}
