/*
 * Shares one OkHttpClient and one bounded, thread-safe in-memory map from URL to decoded bitmap
 * among all AsyncImage calls.
 */
package coil.compose

import androidx.compose.ui.graphics.ImageBitmap
import okhttp3.OkHttpClient

internal object ImageCache {
    private const val MAX_ENTRIES = 80

    val client = OkHttpClient()

    // Access-ordered map that drops the least recently used entry past the limit.
    private val entries = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
        // When the 81st entry is inserted, the entry least recently read or written is removed.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, ImageBitmap>?,
        ): Boolean = size > MAX_ENTRIES
    }

    /**
     * Even a read reorders an access-ordered map, so get needs the lock as well.
     */
    @Synchronized
    operator fun get(url: String): ImageBitmap? = entries[url]

    @Synchronized
    fun put(url: String, image: ImageBitmap) {
        entries[url] = image
    }
}
