/*
 * Draws one option of a choice list as a rounded tile whose fill, outline and trailing check mark
 * all follow the selected flag; taps are passed to onSelect, so the caller keeps track of which
 * option is chosen.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// A selectable row showing a label, a secondary line and a check mark when chosen.
@Composable
private fun ExtFormatRow(label: String, window: String, selected: Boolean, onSelect: () -> Unit) {
    // The same shape feeds clip, background and border, so the fill, the outline and the tappable
    // area share one set of corners.
    val shape = RoundedCornerShape(BkRadius.tile)
    // The click modifier sits before padding, so taps on the padding still count; a selected tile
    // gets a thicker azure border.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) BkColor.card2 else BkColor.card, shape)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) BkColor.azure else BkColor.line, shape)
            .bkNoRippleClickable(onSelect)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Weight 1f gives the text column all the width the check icon leaves, which keeps the
        // icon against the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(label, style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold))
            Text(window, style = TextStyle(color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold))
        }
        // The icon appears only when selected, and its null content description marks it as
        // decorative.
        if (selected) Icon(Icons.Filled.Check, null, modifier = Modifier.size(16.dp), tint = BkColor.azure)
    }
}
