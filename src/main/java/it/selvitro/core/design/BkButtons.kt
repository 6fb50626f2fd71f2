/*
 * The three Bk buttons: primary (azure fill, full width, spinner while loading), ghost (light
 * fill, ink text) and danger (light red fill, red text). All three share one Material 3 Button
 * body. A disabled or loading button takes no clicks but keeps its colours: callers dim it
 * themselves with alpha.
 */
package it.selvitro.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Main call to action of a screen; shows a spinner instead of the icon while [loading]. */
@Composable
fun BkPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) = BkButton(text, onClick, modifier.fillMaxWidth().heightIn(min = 50.dp), enabled && !loading, loading, icon, BkColor.azure, Color.White)

/** Secondary action on a light fill. */
@Composable
fun BkGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) = BkButton(text, onClick, modifier, enabled, false, icon, BkColor.ghostBg, BkColor.ink)

/** Destructive action (archive, delete), in the danger colour. */
@Composable
fun BkDangerButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    BkButton(text, onClick, modifier, true, false, null, BkColor.dangerBg, BkColor.danger)

@Composable
private fun BkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    icon: ImageVector?,
    container: Color,
    content: Color,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 42.dp),
        enabled = enabled,
        shape = RoundedCornerShape(BkRadius.button),
        colors = ButtonDefaults.buttonColors(container, content, container, content),
        border = if (container == BkColor.azure) null else BorderStroke(1.dp, BkColor.line),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = content, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        } else if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(7.dp))
        }
        Text(text, style = TextStyle(fontSize = 14.5.sp, fontWeight = FontWeight.Bold))
    }
}
