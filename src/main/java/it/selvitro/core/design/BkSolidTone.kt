/*
 * Maps each solid badge tone to a fixed BkColor background through an exhaustive when, so every
 * tone always has a color.
 */
package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/**
 * Small "solid badge" palette.
 */
enum class BkSolidTone {
    Ok, Amber, Info, Danger;

    /** Background color used when this tone is rendered as a filled badge. */
    val background: Color
        get() = when (this) {
            Ok     -> BkColor.ok
            Amber  -> BkColor.amber
            // Info is drawn with the azure color.
            Info   -> BkColor.azure
            Danger -> BkColor.danger
        }
}
