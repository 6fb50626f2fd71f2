/*
 * Draws a compact labelled box for typing a decimal net value, with a small caption above a
 * single-line right-aligned text field. The caller owns the text and the validity flag, and this
 * code only reflects them. Every edit goes back through onTextChange, and the outline shows one of
 * three states: invalid, empty or filled.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/**
 * The field keeps no state of its own, so text must be updated by the caller from onTextChange or
 * typing will not show. Raw input is passed through unfiltered; the decimal keyboard does not stop
 * other characters, so invalid is how the caller marks bad entries.
 */
@Composable
private fun ListinoNetField(
    label: String,
    text: String,
    invalid: Boolean,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(9.dp)
    val textStyle = TextStyle(
        color = BkColor.ink,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
    )
    // The invalid case is checked first, so an empty field flagged invalid gets the danger border
    // rather than the dashed one.
    val borderModifier = when {
        invalid -> Modifier.border(1.5.dp, BkColor.danger, shape)
        text.isEmpty() -> Modifier.dashedBorder(BkColor.line2, 9.dp, dash = 3.dp, gap = 2.dp)
        else -> Modifier.border(1.dp, BkColor.line2, shape)
    }
    // The caller's modifier comes first, then the fixed 60 by 38 dp size. Clipping and background
    // use the same 9 dp shape as the border. Padding comes last so it insets the content inside
    // the outline.
    Column(
        modifier = modifier
            .size(width = 60.dp, height = 38.dp)
            .clip(shape)
            .background(BkColor.card, shape)
            .then(borderModifier)
            .padding(horizontal = 6.dp, vertical = 4.dp),
    ) {
        Text(
            text = label,
            style = TextStyle(
                color = BkColor.faint,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            ),
        )
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Decimal),
            cursorBrush = SolidColor(BkColor.azure),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // Placeholder shown while the field is empty
                    if (text.isEmpty()) {
                        Text(
                            text = "—",
                            style = textStyle.copy(color = BkColor.faint),
                        )
                    }
                    innerTextField()
                }
            },
        )
    }
}
