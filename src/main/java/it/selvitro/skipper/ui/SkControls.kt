/*
 * The app's small shared choice controls: a single choice among (key, label) pairs drawn as a
 * segmented row, a −/+ stepper held within min..max, coloured status dots with labels, the guest
 * language picker (it, en, de, fr, es) and the dialog that shows the server's warning after a
 * save.
 */
package it.selvitro.skipper.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPickerField
import it.selvitro.core.design.BkPickerOption
import it.selvitro.core.design.BkSegmentOption
import it.selvitro.core.design.BkSegmentedControl
import it.selvitro.core.design.BkType

/** Single choice among (key, label) [options]; a tap passes the key to [onPick]. */
@Composable
fun ExtChoiceRow(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) =
    BkSegmentedControl(options.map { BkSegmentOption(it.first, it.second) }, selected, onPick)

/** −/+ stepper; each button is disabled at its end of min..max. */
@Composable
fun SkStepper(value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedIconButton({ onChange(value - 1) }, Modifier.size(34.dp), enabled = value > min) {
            Icon(Icons.Filled.Remove, contentDescription = "Meno", tint = BkColor.ink)
        }
        Text("$value", Modifier.widthIn(min = 28.dp), style = BkType.numberStyle(17.sp, FontWeight.Black).copy(color = BkColor.ink), textAlign = TextAlign.Center)
        OutlinedIconButton({ onChange(value + 1) }, Modifier.size(34.dp), enabled = value < max) {
            Icon(Icons.Filled.Add, contentDescription = "Più", tint = BkColor.ink)
        }
    }
}

/** A row of (label, colour) dots. */
@Composable
fun SkStatusDots(items: List<Pair<String, Color>>) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        items.forEach { (label, color) ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(color))
                Text(label, style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
            }
        }
    }
}

/** Picks a guest language code; null shows "Non indicata". */
@Composable
fun SkLocalePicker(label: String, value: String?, onChange: (String) -> Unit) {
    BkPickerField(
        label = label,
        selected = value?.let(ClientVoucherText::localeLabel) ?: "Non indicata",
        options = listOf("it", "en", "de", "fr", "es").map { code ->
            BkPickerOption(ClientVoucherText.localeLabel(code), code == value) { onChange(code) }
        },
    )
}

/** The server's warning after a save, while [message] is not null; OK calls [onDismiss]. */
@Composable
fun SlotWarningDialog(message: String?, onDismiss: () -> Unit) {
    if (message == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("OK", color = BkColor.azure) } },
        title = { Text("Attenzione", color = BkColor.ink) },
        text = { Text(message, color = BkColor.muted) },
        containerColor = BkColor.card,
    )
}
