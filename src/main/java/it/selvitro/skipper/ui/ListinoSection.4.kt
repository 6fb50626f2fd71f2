/*
 * Renders one departure of the price list as a card whose display state lives in a shared
 * ListinoFormState. The card reads that state to pick its header label and whether its body is
 * open, and makes every change through update, which receives a block that mutates the state.
 * Opening adds the departure id to expanded; the open body then shows every row in
 * s.destinationRows for this departure, a fixed sunset price row, and a propose action that passes
 * the departure to onPropose. All test tags are built from the departure slug.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.CatalogItem
import it.selvitro.skipper.ui.components.bkNoRippleClickable

// One departure as a card: a header row with the name and the on-sale status,
// then either the destination rows with a price row and a propose action,
// or a tap-to-expand line.
@Composable
private fun DepartureCard(
    dep: CatalogItem,
    s: ListinoFormState,
    update: ((ListinoFormState) -> Unit) -> Unit,
    onPropose: (ProposeCatalogTarget) -> Unit,
) {
    // Count shown in the header; when it is zero the label switches to the "none on sale" text.
    val onSale = s.onSale(dep.id)
    // Open state is held in the shared form state, so the card keeps no local remember state and
    // redraws whenever update changes expanded.
    val isOpen = s.expanded.contains(dep.id)

    val shape = RoundedCornerShape(16.dp)

    // clip comes before background so that children, such as the header's screen2 fill, are cut to
    // the rounded corners.
    Column(
        modifier =
            Modifier
                .testTag("listino-card-" + dep.slug)
                .fillMaxWidth()
                .clip(shape)
                .background(BkColor.card, shape)
                .border(1.dp, BkColor.line, shape),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(BkColor.screen2)
                    .padding(horizontal = 13.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = dep.name,
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // The pending check wins over the count: a pending departure with onSale 3 still shows
            // "in approvazione" in amber, while a non-pending one with 0 shows the faint "nessuno
            // in vendita" and with 3 shows "3 in vendita" in BkColor.ok.
            val countLabel: Pair<String, Color> =
                when {
                    dep.isPending -> "in approvazione" to BkColor.amber
                    onSale == 0 -> "nessuno in vendita" to BkColor.faint
                    else -> "$onSale in vendita" to BkColor.ok
                }
            Text(
                text = countLabel.first,
                modifier = Modifier.testTag("listino-onsale-" + dep.slug),
                style = TextStyle(
                    color = countLabel.second,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        HorizontalDivider(thickness = 1.dp, color = BkColor.line)

        // Nothing in this card removes the id from expanded, so once opened the card stays open
        // here.
        if (isOpen) {
            // The same destination list is drawn under every open departure, each row followed by
            // a faint divider.
            s.destinationRows.forEach { dst ->
                DestinationRow(dep, dst, s, update)
                HorizontalDivider(
                    thickness = 1.dp,
                    color = BkColor.line.copy(alpha = 0.08f),
                )
            }
            // The sunset row is keyed by the departure id with null as the second part, and its
            // rowId suffix keeps its tags apart from the destination rows.
            PriceRow(
                row = ListinoRowKey(dep.id, null),
                title = "Tramonto / aperitivo \u00b7 2 h",
                subtitle = null,
                labels = listOf("PREZZO"),
                s = s,
                update = update,
                rowId = dep.slug + "-sunset",
            )

            HorizontalDivider(
                thickness = 1.dp,
                color = BkColor.line.copy(alpha = 0.08f),
            )
            Text(
                text = "+ Proponi destinazione",
                modifier =
                    Modifier
                        .testTag("listino-propose-destination-" + dep.slug)
                        .fillMaxWidth()
                        .bkNoRippleClickable {
                            // Passes the whole departure with the Destination kind, so the
                            // receiver knows both what to propose and where.
                            onPropose(
                                ProposeCatalogTarget(
                                    ProposeCatalogTarget.Kind.Destination,
                                    dep,
                                ),
                            )
                        }
                        .padding(horizontal = 13.dp, vertical = 11.dp),
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        } else {
            // Tapping adds this departure's id to expanded through update, which switches the card
            // to the open branch above.
            Text(
                text = "Tocca per scegliere gli itinerari da ${dep.name} ›",
                modifier =
                    Modifier
                        .testTag("listino-expand-" + dep.slug)
                        .fillMaxWidth()
                        .bkNoRippleClickable { update { it.expanded = it.expanded + dep.id } }
                        .padding(horizontal = 13.dp, vertical = 11.dp),
                style = TextStyle(
                    color = BkColor.faint,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
    }
}
