/*
 * The Bk form inputs: a labelled field box that holds any input, a picker field that opens a
 * dropdown of BkPickerOption rows (each option selects itself), a date field edited as ISO text
 * (yyyy-MM-dd), and a segmented control. None keeps its own value: the caller holds it and feeds
 * changes back.
 */
package it.selvitro.core.design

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val fieldText = TextStyle(color = BkColor.ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)

/** A caption over a rounded field box; [value] draws the input inside the box. */
@Composable
fun BkField(label: String, modifier: Modifier = Modifier, value: @Composable () -> Unit) {
    val shape = RoundedCornerShape(BkRadius.field)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
        Box(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(BkColor.fieldBg)
                .border(1.dp, BkColor.line, shape)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) { value() }
    }
}

/**
 * A field showing [selected] that opens the [options] on click. With no options it shows [hint]
 * under the box, when given.
 */
@Composable
fun BkPickerField(
    label: String,
    selected: String,
    options: List<BkPickerOption>,
    modifier: Modifier = Modifier,
    hint: String? = null,
) {
    var open by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        BkField(label) {
            Row(Modifier.fillMaxWidth().clickable { open = options.isNotEmpty() }, verticalAlignment = Alignment.CenterVertically) {
                Text(selected, Modifier.weight(1f), style = fieldText, maxLines = 1)
                Icon(Icons.Filled.ExpandMore, contentDescription = null, tint = BkColor.muted, modifier = Modifier.size(20.dp))
            }
            DropdownMenu(open, onDismissRequest = { open = false }, containerColor = BkColor.card) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label, style = fieldText) },
                        onClick = { open = false; option.onSelect() },
                        trailingIcon = if (option.selected) ({ Icon(Icons.Filled.Check, null, tint = BkColor.azure) }) else null,
                    )
                }
            }
        }
        if (options.isEmpty() && hint != null) Text(hint, style = TextStyle(color = BkColor.faint, fontSize = 12.sp))
    }
}

/** A labelled date typed as yyyy-MM-dd; a null [value] shows the empty field. */
@Composable
fun BkDateField(label: String, value: String?, onChange: (String) -> Unit) {
    BkField(label) {
        BasicTextField(
            value = value.orEmpty(),
            onValueChange = onChange,
            textStyle = fieldText,
            singleLine = true,
            cursorBrush = SolidColor(BkColor.azure),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                Box {
                    if (value.isNullOrEmpty()) Text("AAAA-MM-GG", style = fieldText.copy(color = BkColor.faint))
                    inner()
                }
            },
        )
    }
}

/** A row of segments; the one whose value equals [selected] is raised. Disabled ones are dimmed. */
@Composable
fun <T> BkSegmentedControl(
    options: List<BkSegmentOption<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(BkRadius.seg)
    Row(modifier.fillMaxWidth().clip(shape).background(BkColor.segBg).padding(3.dp)) {
        options.forEach { option ->
            val on = option.value == selected
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(BkRadius.seg - 3.dp))
                    .background(if (on) BkColor.card else BkColor.segBg)
                    .alpha(if (option.disabled) 0.4f else 1f)
                    .clickable(enabled = !option.disabled) { onSelect(option.value) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    option.label,
                    style = TextStyle(color = if (on) BkColor.ink else BkColor.muted, fontSize = 13.5.sp, fontWeight = FontWeight.Bold),
                    maxLines = 1,
                )
            }
        }
    }
}
