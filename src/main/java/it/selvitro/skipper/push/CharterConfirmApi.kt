/*
 * Looks up a charter and then confirms or declines it over HTTP, using the charter's id and token.
 * `load` sends the GET built by `infoRequest` and maps status codes to a decoded info object or to
 * exceptions. `act` sends the PATCH built by `actionRequest` and decodes the reply as a result.
 * Both calls use OkHttp's `execute`, which blocks the calling thread.
 */
package it.selvitro.skipper.push

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin client for the skipper-app charter confirmation API:
 *   GET    /api/skipper-app/charters?id=&token=
 *   PATCH  /api/skipper-app/charters  { id, token, action: confirm|decline }
 * No auth header is sent; the id+token pair identifies the charter.
 */
class CharterConfirmApi(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * `load` throws this for 403 and `NotFound` for 404, so callers can tell a bad token from a
     * missing charter.
     */
    class InvalidLink : Exception()
    class NotFound : Exception()

    /**
     * `ignoreUnknownKeys` lets decoding succeed when the server sends fields the models do not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun infoRequest(link: SkipperCharterLink): Request {
        // `trimEnd` stops a base URL that ends in '/' from producing a double slash. `toHttpUrl`
        // throws on a malformed base. `addQueryParameter` percent-encodes the id and token.
        val url = baseUrl.trimEnd('/')
            .plus("/api/skipper-app/charters")
            .toHttpUrl().newBuilder()
            .addQueryParameter("id", link.id)
            .addQueryParameter("token", link.token)
            .build()
        // `no-store` keeps caches from saving a response whose URL carries the token.
        return Request.Builder().url(url).header("Cache-Control", "no-store").build()
    }

    fun actionRequest(link: SkipperCharterLink, confirm: Boolean): Request {
        val url = baseUrl.trimEnd('/').plus("/api/skipper-app/charters")
        // For an action, the id and token go in the JSON body, not the query string.
        val body = buildJsonObject {
            put("id", link.id)
            put("token", link.token)
            put("action", if (confirm) "confirm" else "decline")
        }.toString()
        return Request.Builder()
            .url(url)
            .patch(body.toRequestBody("application/json".toMediaType()))
            .build()
    }

    fun load(link: SkipperCharterLink): CharterConfirmInfo {
        // `use` closes the response on every branch. Network failures reach the caller as an
        // IOException.
        client.newCall(infoRequest(link)).execute().use { r ->
            when (r.code) {
                // A missing body becomes an empty string, which then fails to decode.
                200 -> return json.decodeFromString(CharterConfirmInfo.serializer(), r.body?.string().orEmpty())
                403 -> throw InvalidLink()
                404 -> throw NotFound()
                else -> throw IOException("HTTP ${r.code}")
            }
        }
    }

    fun act(link: SkipperCharterLink, confirm: Boolean): CharterConfirmResult {
        // The body is decoded whatever the HTTP status is.
        client.newCall(actionRequest(link, confirm)).execute().use { r ->
            return json.decodeFromString(
                CharterConfirmResult.serializer(),
                r.body?.string().orEmpty(),
            )
        }
    }
}
