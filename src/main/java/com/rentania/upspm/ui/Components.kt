package com.rentania.upspm.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentania.upspm.TcColors

// The small building blocks every screen and tab is drawn with.

/**
 * One labelled text field. number and numeric mean the same (a decimal keyboard); hint is shown
 * like placeholder, as an example value. A number field keeps the text as typed while it reads as
 * the same number as value, so "12." or "7.50" is not redrawn as "12.0" or "7.5" between keys.
 */
@Composable
fun Field(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    number: Boolean = false,
    numeric: Boolean = false,
    placeholder: String = "",
    hint: String = "",
    singleLine: Boolean = true,
) {
    val example = placeholder.ifBlank { hint }
    var typed by remember { mutableStateOf(value) }
    val shown = if ((number || numeric) && typed.toDoubleOrNull()?.equals(value.toDoubleOrNull()) == true) typed else value
    OutlinedTextField(
        shown, { typed = it; onChange(it) }, modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = if (example.isNotBlank()) ({ Text(example) }) else null,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = if (number || numeric) KeyboardType.Decimal else KeyboardType.Text),
    )
}

/** Fields side by side; each sets its share with Modifier.weight. */
@Composable
fun TwoFields(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/** The main action button, filled with [color]. */
@Composable
fun GlowButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = TcColors.Blue,
    content: @Composable RowScope.() -> Unit,
) {
    Button(onClick, modifier, enabled, colors = ButtonDefaults.buttonColors(containerColor = color), content = content)
}

/** A titled card of lines; flagged (or accent) draws it in amber. */
@Composable
fun InfoCard(title: String, lines: List<String>, flagged: Boolean = false, accent: Boolean = false) {
    val highlight = flagged || accent
    Card(
        Modifier.fillMaxWidth(),
        border = if (highlight) BorderStroke(1.dp, TcColors.Amber) else null,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = if (highlight) TcColors.Amber else TcColors.Text)
            lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Ready-made texts; a tap hands the text to [onPick]. */
@Composable
fun QuickPicks(options: List<String>, onPick: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { o ->
            AssistChip(onClick = { onPick(o) }, label = { Text(o, maxLines = 1) })
        }
    }
}

/** A field whose value is picked from [options]; editable also takes typed text. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickField(
    label: String,
    value: String,
    options: List<String>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    editable: Boolean = false,
) {
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }, modifier = modifier) {
        OutlinedTextField(
            value = value,
            onValueChange = { if (editable) onPick(it) },
            readOnly = !editable,
            label = { Text(label) },
            singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
            modifier = Modifier.fillMaxWidth().menuAnchor(
                if (editable) ExposedDropdownMenuAnchorType.PrimaryEditable else ExposedDropdownMenuAnchorType.PrimaryNotEditable,
            ),
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { o ->
                DropdownMenuItem(text = { Text(o) }, onClick = { onPick(o); open = false })
            }
        }
    }
}

/**
 * The app's card: an optional coloured strip on the left ([accent]), an optional coloured outline
 * ([glow]), and a click when [onClick] is given. The content pads itself.
 */
@Composable
fun TcCard(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    onClick: (() -> Unit)? = null,
    glow: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val border = glow?.let { BorderStroke(1.dp, it) }
    val body: @Composable ColumnScope.() -> Unit = if (accent == null) content else ({
        Row(Modifier.height(IntrinsicSize.Min)) {
            Box(Modifier.width(4.dp).fillMaxHeight().background(accent))
            Column(Modifier.weight(1f), content = content)
        }
    })
    val colors = CardDefaults.cardColors(containerColor = TcColors.SurfaceRaised)
    if (onClick != null) Card(onClick, modifier, colors = colors, border = border, content = body)
    else Card(modifier, colors = colors, border = border, content = body)
}

/** A small rounded label; solid fills it with [color], otherwise the text takes the colour. */
@Composable
fun Pill(text: String, color: Color, solid: Boolean = false) {
    Surface(shape = RoundedCornerShape(99.dp), color = if (solid) color else color.copy(alpha = .15f)) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = if (solid) Color.White else color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Surface tones for raised panels. */
object Glass {
    val Surface2 = TcColors.SurfaceRaised
}

@Composable
fun tabDivider() = HorizontalDivider(thickness = 1.dp, color = TcColors.Outline)

@Composable
fun backIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
