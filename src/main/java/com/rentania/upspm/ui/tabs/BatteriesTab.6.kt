package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.ibex.Bank
import com.rentania.upspm.ui.TcCard
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A card shown under an identified bank — pick (or edit) a label
 *  and rated Ah, then add it to the fleet. The serial is shown. */

@Composable
private fun BankAttachCard(
    bank: Bank,
    defaultLabel: String,
    defaultRef: Double,
    attachedAs: String?,        // non-null => already on the fleet under this label
    onAttach: (label: String, referenceAh: Double) -> Unit,
) {
    // State is keyed on bank.number, so edits reset only when the card shows a different bank; new
    // defaults for the same bank are ignored.
    var label by remember(bank.number) { mutableStateOf(defaultLabel) }
    var ref by remember(bank.number) {
        mutableStateOf(if (defaultRef > 0) "%.2f".format(Locale.US, defaultRef) else "")
    }
    // US month abbreviations keep the stamp the same on every device locale.
    val fmt = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US)
    // This is null while the text is empty or not a number, e.g. "12,5".
    val refVal = ref.toDoubleOrNull()
    val green = TcColors.green
    TcCard(
        Modifier.fillMaxWidth(),
        accent = if (attachedAs != null) green else null,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Battery #${bank.number} · ${bank.stampLabel(fmt)}",
                style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
            if (attachedAs != null) {
                androidx.compose.material3.Surface(
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(99.dp),
                    color = green) {
                    Text("✓ On fleet · $attachedAs",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // A missing serial shows "?". The host name is preferred over subLabel.
        Text("Serial ${bank.serialNumberDerived ?: "?"} · ${bank.hostDisplayName ?: bank.subLabel ?: ""}",
            fontFamily = FontFamily.Monospace, color = TcColors.onVariant, fontSize = 11.sp)
        if (attachedAs == null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(label, { label = it }, label = { Text("Label", fontSize = 11.sp) },
                    singleLine = true, modifier = Modifier.weight(1f), textStyle = TextStyle(fontSize = 13.sp))
                OutlinedTextField(ref, { ref = it }, label = { Text("Rated Ah", fontSize = 11.sp) },
                    singleLine = true, modifier = Modifier.width(96.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    textStyle = TextStyle(fontSize = 13.sp))
                TextButton(
                    onClick = { onAttach(label.ifBlank { defaultLabel }, refVal ?: 0.0) },
                    enabled = label.isNotBlank(),
                ) { Text("Add") }
            }
        } else {
            // This shows the local field text at one decimal, so "100.00" reads "100.0". An empty
            // or unparseable value shows a dash.
            Text("Rated Ah ${refVal?.let { "%.1f".format(Locale.US, it) } ?: "—"}",
                fontFamily = FontFamily.Monospace, color = TcColors.onVariant, fontSize = 12.sp)
        }
    }
}
