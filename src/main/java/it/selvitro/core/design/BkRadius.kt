/*
 * Holds fixed corner radii for design components as Dp constants.
 */
package it.selvitro.core.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Abgerundete Ecken. */
public object BkRadius {
    public val card: Dp = 22.dp
    public val hcard: Dp = 26.dp
    public val button: Dp = 17.dp
    public val buttonSmall: Dp = 14.dp
    public val field: Dp = 15.dp
    public val seg: Dp = 14.dp
    public val tile: Dp = 16.dp
    /**
     * Exceeds half of any chip height under 198.dp, so a rounded shape gives fully round ends.
     */
    public val chip: Dp = 99.dp
}
