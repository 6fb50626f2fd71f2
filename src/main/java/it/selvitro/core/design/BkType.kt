package it.selvitro.core.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Bk text styles.
 */
object BkType {
    /** Bk: title — weight 900, tracking -0.02em */
    fun titleStyle(fontSize: TextUnit): TextStyle = TextStyle(
        fontSize = fontSize,
        fontWeight = FontWeight.Black,
        letterSpacing = (fontSize.value * -0.02f).sp
    )

    /** Bk: label — fontSize 10.5 by default, weight 700, letterSpacing 0.14em */
    fun labelStyle(fontSize: TextUnit = 10.5.sp): TextStyle = TextStyle(
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        letterSpacing = (fontSize.value * 0.14f).sp
    )

    /** Bk: num — weight configurable, fontFeatureSettings `tnum` */
    fun numberStyle(fontSize: TextUnit, weight: FontWeight = FontWeight.Bold): TextStyle =
        TextStyle(
            fontSize = fontSize,
            fontWeight = weight,
            fontFeatureSettings = "tnum"
        )
}
