/*
 * Resolves drawable ids to bitmap painters on desktop: each id maps to a classpath path, and its
 * bytes are decoded once and shared through a file-wide cache.
 */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import it.selvitro.skipper.R
import org.jetbrains.skia.Image

/**
 * Asset desktop caricati dal classpath, associati alle costanti drawable
 * usate dal codice comune.
 */
private val drawablePaths = mapOf(
    R.drawable.skipper_mark to "drawable/skipper_mark.png",
    R.drawable.splash_key_visual to "drawable/splash_key_visual.jpg",
    it.selvitro.core.R.drawable.coastline_art to "drawable/coastline_art.png",
)
/**
 * Keyed by drawable id and never cleared, so each image is decoded at most once per process.
 */
private val cache = HashMap<Int, BitmapPainter>()

@Composable
fun painterResource(id: Int): Painter {
    return remember(id) {
        cache.getOrPut(id) {
            // Unknown ids and files absent from the classpath both fail with
            // IllegalArgumentException rather than drawing nothing.
            val path = drawablePaths[id]
                ?: throw IllegalArgumentException("Risorsa desktop sconosciuta: $id")
            val loader = Thread.currentThread().contextClassLoader
            val bytes = loader.getResourceAsStream(path)?.use { it.readBytes() }
                ?: throw IllegalArgumentException("Risorsa mancante nel pacchetto: $path")
            BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
        }
    }
}
