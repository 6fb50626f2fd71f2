/*
 * Turns onboarding and price-list data into JSON request bodies, and decides whether a request may
 * carry the bearer token. The field-map and boat-input helpers build a JsonObject with bkJson and
 * encode it to a string. The price-list helper instead uses its own Json instance with defaults
 * and explicit nulls. The token check compares only scheme and host, and nothing else about the
 * two URLs.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl

/**
 * JSON back-end for the Skipper onboarding calls (defaults and nulls are always encoded).
 */
val OnboardJson: Json = Json { encodeDefaults = true; explicitNulls = true }
/**
 * Sent unchanged as the durations list in every listino PUT body.
 */
val LISTINO_KNOWN_DURATIONS = listOf("full", "half", "sunset", "h1", "h2", "h3", "h4")
/**
 * With explicitNulls set, a null cell field is written as null rather than left out.
 */
private val ListinoJson: Json = Json { encodeDefaults = true; explicitNulls = true }

/** Serialize a free-form onboard field map to a `{key: value}` JSON object (mixed
 *  string/number/bool/null values; anything else is sent as its string form). */
fun fieldsJson(fields: Map<String, Any?>): String = bkJson.encodeToString(
    JsonObject.serializer(),
    buildJsonObject {
        fields.forEach { (k, v) ->
            put(
                k,
                when (v) {
                    // A null value is kept as a JSON null, so the key stays in the object.
                    null -> JsonNull
                    is String -> JsonPrimitive(v)
                    is Int -> JsonPrimitive(v)
                    is Double -> JsonPrimitive(v)
                    is Boolean -> JsonPrimitive(v)
                    else -> JsonPrimitive(v.toString())
                },
            )
        }
    },
)

/** The [BoatInputBody] fields plus `submit: true` when [submit] is set (absent otherwise). */
fun boatInputJson(body: BoatInputBody, submit: Boolean): String {
    // Encoding to a JsonObject first lets the extra key be added after the body's own fields.
    val obj = bkJson.encodeToJsonElement(BoatInputBody.serializer(), body).jsonObject
    return bkJson.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            obj.forEach { (k, v) -> put(k, v) }
            // With submit false the key is left out, not sent as false.
            if (submit) put("submit", JsonPrimitive(true))
        },
    )
}

/** Serialize a [ListinoPutBody] to the PUT body (explicit nulls so cleared cells are sent as
 *  `null`). */
fun listinoBodyJson(cells: List<ListinoCell>): String =
    ListinoJson.encodeToString(
        ListinoPutBody.serializer(),
        ListinoPutBody(cells, LISTINO_KNOWN_DURATIONS),
    )

/** True when a request to [target] should carry the bearer token to [base] — the same scheme and
 *  the same site (ignoring a leading "www."). */
fun sendsBearerTo(target: HttpUrl, base: HttpUrl): Boolean {
    fun site(host: String) = host.removePrefix("www.")
    // Ports and paths are not compared, and "http" against "https" gives false.
    return target.scheme == base.scheme && site(target.host) == site(base.host)
}
