/*
 * Renders one row of a boat's price matrix as a stateless editor. Each field shows a value from
 * the given PriceRowForm and, on every change, passes onChange a copy with only that field
 * replaced. The caller owns the state and must feed the new row back for the edit to appear.
 * Values stay as raw strings, and only the net price is parsed here, to decide whether the warning
 * chip shows.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChip
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkField
import it.selvitro.core.design.BkLabel

// PriceMatrixRow lays out one editable price row: the boat name, the net-price
// warning chip, and the departure, net, duration and distance fields in their
// rows, followed by a divider.
@Composable
private fun PriceMatrixRow(
    boatName: String,
    row: PriceRowForm,
    onChange: (PriceRowForm) -> Unit,
) {
    // Stacks the header row, the two field rows and the divider with 8dp between each.
    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the name take the width left over after the chip, so the chip sits
            // at the right edge.
            BkLabel(text = boatName, color = BkColor.ink, modifier = Modifier.weight(1f))
            // A departure point without a parsable net price is flagged.
            if (parseDecimalInput(row.netPrice) == null && row.departurePoint.isNotBlank()) {
                // A blank departure point hides the chip even when the net price does not parse,
                // so an untouched row shows no warning.
                BkChip("senza netto", tone = BkChipTone.Amber)
            }
        }

        // Two equal-weight boxes split the row in half, and Top alignment keeps the labels level
        // if one field grows taller.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f)) {
                BkField(label = "Parte da") {
                    // The copy is built from the row captured in this composition, so an edit the
                    // caller does not store is lost on the next keystroke.
                    CatalogTextField(
                        value = row.departurePoint,
                        onValueChange = { onChange(row.copy(departurePoint = it)) },
                        placeholder = "manca il porto",
                    )
                }
            }
            Box(modifier = Modifier.weight(1f)) {
                BkField(label = "Netto (€)") {
                    // The decimal keyboard only changes the keypad and does not restrict the text,
                    // which is why the net price is checked with parseDecimalInput above.
                    CatalogTextField(
                        value = row.netPrice,
                        onValueChange = { onChange(row.copy(netPrice = it)) },
                        placeholder = "Es. 600",
                        keyboardType = KeyboardType.Decimal,
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f)) {
                BkField(label = "Durata") {
                    CatalogTextField(
                        value = row.duration,
                        onValueChange = { onChange(row.copy(duration = it)) },
                        placeholder = "Es. 7h",
                    )
                }
            }
            Box(modifier = Modifier.weight(1f)) {
                BkField(label = "Miglia") {
                    // Like the net price, the distance stays as text and is not validated here.
                    CatalogTextField(
                        value = row.distanceNm,
                        onValueChange = { onChange(row.copy(distanceNm = it)) },
                        placeholder = "Es. 16",
                        keyboardType = KeyboardType.Decimal,
                    )
                }
            }
        }

        // Separates this row from the next when several rows are stacked.
        HorizontalDivider(color = BkColor.line, thickness = 1.dp)
    }
}
