/*
 * Draws one editable price row from a ListinoFormState and sends every edit back through update as
 * a function from old state to new state, so the caller decides how the change is applied. The
 * row's on flag drives the switch, the title's colour and weight, and which transform a toggle
 * click sends. Test tags built from rowId and duration let tests find each row, toggle and field.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/**
 * A single price row: toggle · title (+ optional amber subtitle) · one
 * net-value field per duration.
 */
@Composable
private fun PriceRow(
    row: ListinoRowKey,
    title: String,
    subtitle: String?,
    labels: List<String>,
    rowId: String,
    s: ListinoFormState,
    update: ((ListinoFormState) -> Unit) -> Unit,
) {
    // Read once per composition; the toggle lambda captures this value, so a click sends rowOff
    // when the row was shown on and rowOn when it was shown off.
    val on = s.isRowOn(row)
    Row(
        modifier = Modifier
            .testTag("listino-row-$rowId")
            .fillMaxWidth()
            .padding(start = 7.dp, top = 9.dp, end = 13.dp, bottom = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ListinoSwitch(
            isOn = on,
            modifier = Modifier.testTag("listino-toggle-$rowId"),
            onClick = { update { if (on) it.rowOff(row) else it.rowOn(row) } },
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = title,
                maxLines = 2,
                style = TextStyle(
                    color = if (on) BkColor.ink else BkColor.faint,
                    fontSize = 12.5.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                ),
            )
            // A null subtitle adds nothing, so the title alone fills the column.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = TextStyle(
                        color = BkColor.amber,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // zip stops at the shorter list, so with three durations and two labels only two
            // fields are drawn and the third duration gets none.
            for ((duration, label) in row.durations.zip(labels)) {
                // One key per row and duration is used to read the text, read the invalid flag and
                // write edits, which keeps all three on the same cell.
                val key = ListinoCellKey(row, duration)
                ListinoNetField(
                    label = label,
                    text = s.netText(key),
                    invalid = s.isFieldInvalid(key),
                    onTextChange = { v -> update { it.setCell(key, v) } },
                    modifier = Modifier.testTag("listino-net-$rowId-$duration"),
                )
            }
        }
    }
}
