/*
 * Turns a model into a painted box. A non-blank string is used as a URL: it is looked up in
 * ImageCache, and on a miss it is fetched and decoded by load on the IO dispatcher. produceState
 * keeps a three-way Loaded state keyed on the url, so a new url restarts loading, and a cached
 * image shows at once with no Loading frame. The state then picks the painter: fallback when there
 * is no url, error after a failure, and placeholder while loading.
 */
package coil.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.jetbrains.skia.Image

/**
 * Loads [model] (a URL string) over OkHttp on IO, decodes it with Skia to an
 * image bitmap, caches it in memory, and paints it into a clipped box of [modifier].
 */
@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    placeholder: Painter? = null,
    error: Painter? = null,
    fallback: Painter? = error,
) {
    // A model that is not a String, or is a blank string, becomes null, so it shows fallback and
    // makes no request.
    val url = (model as? String)?.takeIf { it.isNotBlank() }
    val state by produceState<Loaded>(
        url?.let { ImageCache[it]?.let(Loaded::Ready) } ?: Loaded.Loading,
        url,
    ) {
        // produceState keeps its old value when the key changes, so this reset stops a previous
        // url's image from showing. For example, when switching from A to B, B's cached image or
        // Loading appears instead of A's image.
        value = url?.let { ImageCache[it]?.let(Loaded::Ready) } ?: Loaded.Loading
        // A cache hit skips the network entirely.
        if (url != null && value !is Loaded.Ready) value = load(url)
    }

    val painter = when {
        url == null -> fallback
        else -> when (val s = state) {
            is Loaded.Ready -> remember(s.image) { BitmapPainter(s.image) }
            Loaded.Failed -> error
            // While loading, the placeholder is drawn, or nothing when there is none.
            Loaded.Loading -> placeholder
        }
    }

    Box(
        modifier = modifier
            .semantics {
                if (contentDescription != null) this.contentDescription = contentDescription
            }
            .clipToBounds()
            .then(
                if (painter != null) {
                    // With sizeToIntrinsics false, the image never affects layout, and only
                    // modifier sets the box size.
                    Modifier.paint(
                        painter,
                        sizeToIntrinsics = false,
                        contentScale = contentScale,
                    )
                } else {
                    Modifier
                }
            ),
    )
}

private suspend fun load(url: String): Loaded = withContext(Dispatchers.IO) {
    // Checks the cache again, because another call may have cached this url since the state was
    // seeded.
    ImageCache[url]?.let { return@withContext Loaded.Ready(it) }
    // A network exception, a non-2xx status or a decode failure all collapse to Failed. Failures
    // are never cached, so the next key change retries.
    runCatching {
        val request = Request.Builder().url(url).build()
        ImageCache.client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            val bytes = response.body!!.bytes()
            Image.makeFromEncoded(bytes).toComposeImageBitmap()
        }
    }.map {
        ImageCache.put(url, it)
        Loaded.Ready(it)
    }.getOrDefault(Loaded.Failed)
}
