/*
 * Maps each chip tone to a foreground and a background color from BkColor. Both properties are
 * computed by a when on every read, so a new tone needs a branch in each.
 */
package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/** Farbton eines Chips (Vorder- und Hintergrundfarbe). */
public enum class BkChipTone {
    Ok,
    Amber,
    Azure,
    Danger,
    Neutral,
    Muted,
    Teal;

    public val foreground: Color
        get() = when (this) {
            Ok -> BkColor.ok
            Amber -> BkColor.amber
            Azure -> BkColor.azure
            Danger -> BkColor.danger
            Neutral -> BkColor.ink
            Muted -> BkColor.faint
            Teal -> BkColor.teal
        }

    public val background: Color
        get() = when (this) {
            Ok -> BkColor.okBg
            Amber -> BkColor.amberBg
            // Azure has no background token, so it reuses its foreground at 13% alpha.
            Azure -> BkColor.azure.copy(alpha = 0.13f)
            Danger -> BkColor.dangerBg
            // Neutral and Muted draw no fill, so only their foreground tells them apart.
            Neutral -> Color.Transparent
            Muted -> Color.Transparent
            Teal -> BkColor.tealBg
        }
}
