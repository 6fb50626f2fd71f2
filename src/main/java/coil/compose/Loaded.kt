/*
 * Models an image load as one of three states: loading, ready with a bitmap, or failed.
 */
package coil.compose

import androidx.compose.ui.graphics.ImageBitmap

internal sealed interface Loaded {
    public data object Loading : Loaded

    public data class Ready(public val image: ImageBitmap) : Loaded

    public data object Failed : Loaded
}
