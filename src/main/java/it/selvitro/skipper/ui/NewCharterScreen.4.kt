/*
 * Two private building blocks for the charter form: a round icon button used by steppers, and a
 * single-line text field with a placeholder. When disabled, the button gets no click modifier at
 * all. The field shows its placeholder only while the value is empty. Both take their colours from
 * BkColor.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.ui.components.bkNoRippleClickable

/** Round stepper button; dimmed and not clickable when disabled. */
@Composable
 private fun StepperButton(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // Clip comes before background and border, so both are drawn inside the circle. The click
    // modifier is added last through then, so a disabled button has none.
    Box(
        modifier = Modifier
            .size(30.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line2, CircleShape)
            .then(if (enabled) Modifier.bkNoRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The null content description leaves the icon unlabelled. The tint stays ink in both
        // states, so the dimmed look comes only from the 0.4 alpha.
        Icon(icon, null, Modifier.size(14.dp), tint = BkColor.ink)
    }
}

/** Input testuale (placeholder faint, cursore azzurro). */
@Composable
 private fun CharterTextField(value: String, onValueChange: (String) -> Unit, placeholder: String, keyboardType: KeyboardType = KeyboardType.Text) {
    // Input and placeholder share this style and differ only in colour, so the placeholder matches
    // the typed text in size and weight.
    val style = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
    // The field is controlled. It shows only value, so typing has no visible effect unless the
    // caller feeds the changes from onValueChange back in.
    BasicTextField(
        value = value, onValueChange = onValueChange, singleLine = true,
        textStyle = style, cursorBrush = SolidColor(BkColor.azure),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Box {
                // The placeholder sits in the same Box, beneath inner, so the cursor still draws
                // over it. For example, "" shows the placeholder and "A" hides it.
                if (value.isEmpty()) Text(placeholder, style = style.copy(color = BkColor.faint))
                inner()
            }
        },
    )
}
