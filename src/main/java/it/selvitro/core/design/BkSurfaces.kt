/*
 * The Bk surfaces and text rows: a white card with a thin edge, the screen's app bar with a round
 * back button, the centred empty or error state, the uppercase section label, a label and value
 * row, and the floating toast. The toast shows while its data is non-null and calls onDismiss by
 * itself after a few seconds, or at once when tapped.
 */
package it.selvitro.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** White card with a thin edge; the content sits in a padded column. */
@Composable
fun BkCard(modifier: Modifier = Modifier, radius: Dp = BkRadius.card, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(radius)
    Column(
        modifier
            .clip(shape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line, shape)
            .padding(16.dp),
    ) { content() }
}

/** Screen header: a round back button and the screen title. */
@Composable
fun BkAppBar(title: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(BkColor.card)
                .border(1.dp, BkColor.line, CircleShape)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Indietro", tint = BkColor.ink, modifier = Modifier.size(19.dp))
        }
        Text(title, style = BkType.titleStyle(20.sp).copy(color = BkColor.ink), maxLines = 1)
    }
}

/** Centred placeholder for an empty list or a failed load. */
@Composable
fun BkEmptyState(icon: ImageVector, title: String, message: String? = null, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(BkColor.card2), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = BkColor.faint, modifier = Modifier.size(28.dp))
        }
        Text(title, style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold), textAlign = TextAlign.Center)
        if (!message.isNullOrBlank()) {
            Text(message, style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp), textAlign = TextAlign.Center)
        }
    }
}

/** Uppercase section eyebrow. */
@Composable
fun BkLabel(text: String, modifier: Modifier = Modifier, color: Color = BkColor.muted) {
    Text(text.uppercase(), modifier, style = BkType.labelStyle().copy(color = color))
}

/** One label and value line, the value right-aligned in [color]. */
@Composable
fun BkKVRow(label: String, value: String, color: Color = BkColor.ink) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = TextStyle(color = BkColor.muted, fontSize = 13.5.sp))
        Text(value, style = BkType.numberStyle(14.sp).copy(color = color), textAlign = TextAlign.End)
    }
}

/** Floating feedback: a card with a dot in the tone's colour; tap or wait to dismiss. */
@Composable
fun BkToast(data: BkToastData?, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    if (data == null) return
    LaunchedEffect(data) {
        delay(3000)
        onDismiss()
    }
    Surface(
        modifier = modifier.padding(horizontal = 18.dp).clickable(onClick = onDismiss),
        shape = RoundedCornerShape(BkRadius.tile),
        color = BkColor.card,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, data.tone.foreground.copy(alpha = 0.35f)),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(9.dp).clip(CircleShape).background(data.tone.foreground))
            Text(data.message, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}
