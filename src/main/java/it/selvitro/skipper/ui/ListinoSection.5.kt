/*
 * Shows one destination under a departure as either a read-only rejection notice or an editable
 * price row that shares the form state and update callback passed in.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.skipper.data.CatalogItem

// One destination line: a struck-through name and rejection note when the destination
// is rejected, otherwise a price row.
@Composable
private fun DestinationRow(
    dep: CatalogItem,
    dst: CatalogItem,
    s: ListinoFormState,
    update: ((ListinoFormState) -> Unit) -> Unit,
) {
    // Rejection is checked first, so a rejected destination never gets a PriceRow and shows no
    // price inputs, even if it is also pending.
    if (dst.isRejected) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(dst.name, style = TextStyle(BkColor.faint, 12.5.sp, FontWeight.Medium, textDecoration = TextDecoration.LineThrough))
            // A null rejectionReason leaves just "Non approvata"; a reason "x" yields "Non
            // approvata: x".
            Text(
                "Non approvata" + (dst.rejectionReason?.let { ": $it" } ?: ""),
                style = TextStyle(BkColor.danger, 11.sp, FontWeight.SemiBold),
            )
        }
    } else {
        // Keying by both departure and destination ids keeps a destination's prices separate per
        // departure; rowId joins slugs, so departure "a" and destination "b" give "a-b".
        PriceRow(
            row = ListinoRowKey(dep.id, dst.id),
            title = dst.name,
            subtitle = if (dst.isPending) "in approvazione" else null,
            labels = listOf("GIORNO", "MEZZA"),
            rowId = "${dep.slug}-${dst.slug}",
            s = s,
            update = update,
        )
    }
}
