/*
 * Draws one pill-shaped chip for a catalog departure, choosing its label suffix, colours, border
 * width and tap handling from the item's approval state and the `on` selection flag. Approval
 * state decides the colours first, and selection only changes the fill when the item is approved.
 * Otherwise selection shows as a thicker border and a check icon. Rejected chips are drawn but
 * ignore taps.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.ui.components.bkNoRippleClickable

@Composable
private fun DepartureChip(dep: CatalogItem, on: Boolean, onClick: () -> Unit) {
    // Stati distinti:
    //   • in approvazione (pending): giallo, "in approvazione", tappabile.
    //   • approvato + selezionato: pieno BLU (accento standard).
    //   • approvato + non selezionato: grigio neutro.
    //   • rifiutato: rosso, etichetta col rifiuto, NON tappabile.
    val status = when {
        // Pending is tested before rejected, so an item reporting both gets the pending suffix;
        // for example a pending "Alba" reads "Alba · in approvazione".
        dep.isPending() -> " · in approvazione"
        dep.isRejected() -> " · non approvato"
        else -> ""
    }
    val label = dep.name + status

    val bg: Color
    val fg: Color
    val stroke: Color
    when {
        // A selected pending or rejected chip falls through to its status colours, so blue fill
        // always means selected and approved.
        on && dep.isApproved() -> { bg = BkColor.azure2; fg = Color.White; stroke = BkColor.azure2 }
        dep.isPending() -> {
            bg = SkipperColor.pendingBg
            fg = SkipperColor.pendingInk
            stroke = SkipperColor.pendingLine
        }
        // The rejected chip keeps the neutral outline; only its fill and text turn red.
        dep.isRejected() -> { bg = BkColor.dangerBg; fg = BkColor.danger; stroke = BkColor.line2 }
        else -> { bg = BkColor.card; fg = BkColor.muted; stroke = BkColor.line2 }
    }

    val base = Modifier
        .testTag("listino-chip-" + dep.slug)
        .semantics { selected = on }
    val shape = CircleShape
    val sized = base
        .clip(shape)
        .background(bg, shape)
    // Bordo più spesso quando la chip è selezionata ma non approvata.
    val withBorder = sized.border(if (on && !dep.isApproved()) 1.5.dp else 1.dp, stroke, shape)
    // La chip rifiutata non risponde al tap.
    val interactive = withBorder.then(if (dep.isRejected()) Modifier else Modifier.bkNoRippleClickable(onClick))

    Row(
        modifier = interactive.padding(horizontal = 11.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Mirrors the thicker-border condition, giving non-approved selected chips a second
        // visible mark, tinted to match the text.
        if (on && !dep.isApproved()) {
            Icon(Icons.Filled.Check, null, modifier = Modifier.size(12.dp), tint = fg)
        }
        Text(
            label,
            style = TextStyle(color = fg, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
