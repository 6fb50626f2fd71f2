/*
 * Decodes a picked image file on the IO dispatcher, draws it upright and shrunk onto a white
 * surface, and returns base64 JPEG text.
 */
package it.selvitro.skipper.ui

import java.io.File
import java.util.Base64
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.EncodedOrigin
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/** Legge un'immagine dal file, la raddrizza secondo l'orientamento codificato, la ridimensiona
 *  (lato lungo ≤ [maxSide]) e la ricomprime come JPEG in base64. Solleva un'eccezione se il file
 *  non è un'immagine leggibile. */
suspend fun readPickedJpeg(file: File, quality: Int, maxSide: Int): PickedJpeg = withContext(Dispatchers.IO) {
    // Every decode failure becomes one readable error.
    val codec = try {
        Codec.makeFromData(Data.makeFromBytes(file.readBytes()))
    } catch (_: Throwable) {
        error("Immagine non leggibile")
    }
    // The pixels are decoded at full size and in stored orientation; rotation and scaling happen
    // only in the draw.
    val src = Image.makeFromBitmap(codec.readPixels())
    // Le 90°/270° girano w/h: il lato lungo va letto sulle dimensioni già ruotate.
    val swapsDimensions = codec.encodedOrigin.let {
        it == EncodedOrigin.LEFT_TOP || it == EncodedOrigin.RIGHT_TOP ||
            it == EncodedOrigin.RIGHT_BOTTOM || it == EncodedOrigin.LEFT_BOTTOM
    }
    val orientedW = if (swapsDimensions) src.height else src.width
    val orientedH = if (swapsDimensions) src.width else src.height
    // Never upscales: 4000x3000 with maxSide 1600 gives 0.4, so 1600x1200; a stored 4000x3000
    // rotated by 90° gives 1200x1600.
    val scale = minOf(1f, maxSide.toFloat() / maxOf(orientedW, orientedH))
    // Clamped so a tiny maxSide still yields a 1x1 surface.
    val outW = (orientedW * scale).roundToInt().coerceAtLeast(1)
    val outH = (orientedH * scale).roundToInt().coerceAtLeast(1)

    // Fondo bianco: il JPEG non ha trasparenza.
    val surface = Surface.makeRasterN32Premul(outW, outH)
    surface.canvas.apply {
        clear(0xFFFFFFFF.toInt())
        scale(scale, scale)
        // Points go through the orientation matrix first and then the earlier scale, so the draw
        // below uses plain source coordinates.
        concat(codec.encodedOrigin.toMatrix(orientedW, orientedH))
        drawImageRect(
            src, Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
            Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
            FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR), Paint(), true,
        )
    }
    // A null result from the encoder means compression failed.
    val encoded = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.JPEG, quality)
        ?: error("Compressione JPEG non riuscita")
    PickedJpeg(Base64.getEncoder().encodeToString(encoded.bytes))
}
