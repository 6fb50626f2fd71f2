/*
 * Posts the onboarding payload as JSON without a bearer token and decodes the reply. A network
 * failure becomes Offline, a 2xx reply is decoded into OnboardResponse, 429 becomes RateLimited,
 * and every other status becomes Server.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.bkJson
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Onboarding della barca (`POST /api/boat/onboard`), senza header Authorization.
 */
@Throws(SkipperApiException::class)
internal fun SkipperApi.performOnboard(payload: OnboardPayload): OnboardResponse {
    // The request is encoded with OnboardJson, while every reply is decoded with bkJson.
    val body = OnboardJson.encodeToString(OnboardPayload.serializer(), payload)
    val request = Request.Builder()
        .url("$baseUrl/api/boat/onboard".toHttpUrl())
        .header("Content-Type", "application/json")
        .header("User-Agent", "SelviTroSkipper/1.0 Android")
        .post(body.toRequestBody(jsonMediaType))
        .build()

    val response = try {
        client.newCall(request).execute()
    } catch (_: IOException) {
        throw SkipperApiException.Offline()
    }
    return response.use { res ->
        val text = res.body?.string().orEmpty()
        // The body is read once as text, and an error payload is tried on it for every status; if
        // it does not parse, payloadError is null and Server uses its generic message.
        val payloadError = runCatching { bkJson.decodeFromString(SkipperErrorPayload.serializer(), text) }.getOrNull()
        when (res.code) {
            in 200..299 -> try {
                bkJson.decodeFromString(OnboardResponse.serializer(), text)
            } catch (error: Exception) {
                // Any decoding failure on a 2xx reply, including an empty body, is reported as
                // Decoding, and the original exception is not kept.
                throw SkipperApiException.Decoding()
            }
            429 -> throw SkipperApiException.RateLimited()
            else -> throw SkipperApiException.Server(res.code, payloadError?.text)
        }
    }
}
