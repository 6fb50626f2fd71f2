/*
 * Holds fixed Compose colors grouped into surfaces, edges, accents, inks and backgrounds. Each
 * literal is ARGB with alpha as the first byte: 0xFF is opaque, lower values give translucent
 * tints.
 */
package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/**
 * Foundation-Farbtokens für SelviTro als feste Compose-[Color]-Werte.
 */
public object BkColor {
    // Flächen
    public val bg: Color = Color(0xFFEDF1F8)
    public val bg2: Color = Color(0xFFE7EDF6)
    public val screen: Color = Color(0xFFFAFCFE)
    public val screen2: Color = Color(0xFFF3F7FC)
    public val card: Color = Color(0xFFFFFFFF)
    public val card2: Color = Color(0xFFF1F5FB)

    /** Dünne, halbtransparente Kartenkante. */
    public val line: Color = Color(0x211B3E6F)

    /** Dezente zweite Ebene. */
    public val line2: Color = Color(0x381B3E6F)

    // Azure
    public val azure: Color = Color(0xFF2E7CF6)
    public val azure2: Color = Color(0xFF1E63D8)
    /**
     * Same RGB as azure at alpha 0x40, about 25% opacity.
     */
    public val glow: Color = Color(0x402E7CF6)

    // Tinten
    public val ink: Color = Color(0xFF0B1F3B)
    public val muted: Color = Color(0xFF5E6B85)
    public val faint: Color = Color(0xFF94A3BD)

    // Status-Akzente
    public val amber: Color = Color(0xFFE8930C)
    /**
     * Status backgrounds reuse their accent's RGB at alpha 0x1F (about 12%), so they tint the
     * surface beneath.
     */
    public val amberBg: Color = Color(0x1FE8930C)
    public val amberInk: Color = Color(0xFF261802)
    public val ok: Color = Color(0xFF1FA971)
    public val okBg: Color = Color(0x1F1FA971)
    public val danger: Color = Color(0xFFE05252)
    /**
     * Danger is lighter, at alpha 0x1A (about 10%).
     */
    public val dangerBg: Color = Color(0x1AE05252)
    public val teal: Color = Color(0xFF0E9AA7)
    public val tealBg: Color = Color(0x1F0E9AA7)
    public val violet: Color = Color(0xFF7C5CE0)

    // Gradient
    public val primaryGradient: List<Color> = listOf(Color(0xFF3E92F5), Color(0xFF2E7CF6))

    // Felder & Hintergründe
    public val fieldBg: Color = Color(0xFFF3F6FB)
    /**
     * Slightly translucent: 0xCC is about 80% opacity and 0xE6 about 90%.
     */
    public val ghostBg: Color = Color(0xCCEDF2FA)
    public val segBg: Color = Color(0xE6E6ECF5)
}
