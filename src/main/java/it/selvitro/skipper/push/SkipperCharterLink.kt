/*
 * A charter link as the operator receives it: the request id and its token, read from the
 * `skipper://charter?id=<id>&token=<token>` form the app takes on its command line.
 */
package it.selvitro.skipper.push

import java.net.URI
import java.net.URLDecoder

/** Link di conferma di una richiesta charter. */
data class SkipperCharterLink(val id: String, val token: String) {
    companion object {
        /** The link in [text], or null when it is not a charter link with both id and token. */
        fun parse(text: String): SkipperCharterLink? {
            val uri = runCatching { URI(text.trim()) }.getOrNull() ?: return null
            if (uri.scheme != "skipper" || uri.host != "charter") return null
            val query = uri.rawQuery.orEmpty().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val id = query["id"]?.takeIf { it.isNotEmpty() } ?: return null
            val token = query["token"]?.takeIf { it.isNotEmpty() } ?: return null
            return SkipperCharterLink(id, token)
        }
    }
}
