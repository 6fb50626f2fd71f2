/*
 * Draws a tappable summary card for one boat product, used to open that product. The card has a
 * header row with the name and a status chip, and a subtitle line that joins the destination and
 * the price count. The whole card calls onOpen when tapped.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkCard
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.BoatProductRow
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// Card for one boat product with its name, status chip, destination and price count.
@Composable
private fun ProductCard(product: BoatProductRow, onOpen: () -> Unit) {
    // Tap handling sits on the card's modifier, so the whole card area triggers onOpen, with no
    // ripple.
    BkCard(
        modifier = Modifier.fillMaxWidth().bkNoRippleClickable(onOpen),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null or empty name shows the placeholder. weight(1f) gives the name only the
                // width left after the chip, so a long name is cut with an ellipsis instead of
                // pushing the chip out.
                Text((product.name ?: "").ifEmpty { "Servizio senza nome" }, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, style = TextStyle(color = BkColor.ink, fontSize = 15.5.sp, fontWeight = FontWeight.Black))
                // Only the exact status "published" gets the Ok tone. Any other status, including
                // null, is shown in Amber.
                BkChip(productStatusLabel(product.status), tone = if (product.status == "published") BkChipTone.Ok else BkChipTone.Amber)
            }
            // A null or blank destination is dropped, so destination "Elba" with 3 prices gives
            // "Elba · 3 prezzi a listino", and no destination gives just the price text.
            Text(
                listOfNotNull(
                    product.destination?.takeIf { it.isNotBlank() },
                    when (product.priceCount) {
                        // Zero prices also turn the whole subtitle amber.
                        0 -> "nessun prezzo a listino"
                        1 -> "1 prezzo a listino"
                        else -> "${product.priceCount} prezzi a listino"
                    },
                ).joinToString(" · "),
                style = TextStyle(
                    color = if (product.priceCount == 0) BkColor.amber else BkColor.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}
