package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.battery.JarStatus
import com.rentania.upspm.core.battery.StringSummary
import com.rentania.upspm.core.visit.StringTest

// Content of the string card: the summary lines, the worst-status line, the
// open-probe warning, the jar readouts and the action buttons.
@Composable
private fun ColumnScope.StringCardContent(
    t: StringTest, s: StringSummary,
    suspectSet: Set<Int>, showJars: MutableState<Boolean>,
    thresholds: com.rentania.upspm.core.battery.ImpedanceThresholds,
    editJar: MutableState<Int?>, onRemove: () -> Unit, editRef: MutableState<Boolean>
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Summary line
        Text(
            "String ${t.label}: ${t.jars.size} jars, reference " +
                String.format(java.util.Locale.US, "%.2f", t.referenceImpedanceMilliOhm) + " mOhm",
            style = MaterialTheme.typography.titleSmall,
        )
        // Locale.US keeps a dot as the decimal separator on every device locale.
        Text(
            "Impedance ${String.format(java.util.Locale.US, "%.3f", s.minImpedance)} to " +
                "${String.format(java.util.Locale.US, "%.3f", s.maxImpedance)} " +
                "(avg ${String.format(java.util.Locale.US, "%.3f", s.avgImpedance)})   " +
                "Voltage ${String.format(java.util.Locale.US, "%.2f", s.minVoltage)} to " +
                "${String.format(java.util.Locale.US, "%.2f", s.maxVoltage)}",
            style = MaterialTheme.typography.bodySmall,
        )
        // Both whens cover every JarStatus with no else, so a new status will not compile until it
        // gets a text and a colour.
        val statusText = when (s.worstStatus) {
            JarStatus.OK -> "All jars within limits"
            JarStatus.WARNING -> "Warning: jars ${s.warningJars.joinToString()}"
            // Warning jars are appended only when there are any, so the line never ends with an
            // empty list.
            JarStatus.REPLACE -> "Replace: jars ${s.replaceJars.joinToString()}" +
                if (s.warningJars.isNotEmpty()) "; warning: ${s.warningJars.joinToString()}" else ""
        }
        val statusColor = when (s.worstStatus) {
            JarStatus.OK -> TcColors.green
            JarStatus.WARNING -> TcColors.amber
            JarStatus.REPLACE -> MaterialTheme.colorScheme.error
        }
        Text(statusText, color = statusColor, fontWeight = FontWeight.SemiBold)
        // Shown only when some jar is suspect; sorting lists jar numbers in ascending order
        // whatever the set's order.
        if (suspectSet.isNotEmpty()) {
            Text(
                text = "Open-probe readings on jars ${suspectSet.sorted().joinToString()} " +
                    "(no voltage or off-scale impedance). Re-test those slots on the tester, or tap a jar below and type what the tester shows.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Per-jar table
        if (showJars.value) {
            t.jars.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { jar ->
                        val isSuspect = jar.jar in suspectSet
                        // Colour depends on impedance only; voltage does not affect a jar's status
                        // here.
                        val js = thresholds.classify(jar.impedanceMilliOhm)
                        // The suspect check comes first, so an open-probe jar shows the error
                        // colour even when its impedance classifies as OK.
                        val color = when {
                            isSuspect -> MaterialTheme.colorScheme.error
                            js == JarStatus.REPLACE -> MaterialTheme.colorScheme.error
                            js == JarStatus.WARNING -> TcColors.amber
                            else -> MaterialTheme.colorScheme.onSurface
                        }
                        // Tapping a jar only records its number in editJar.
                        OutlinedButton(
                            onClick = { editJar.value = jar.jar },
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                        ) {
                            Text(
                                text = "J${jar.jar} ${String.format(java.util.Locale.US, "%.3f", jar.impedanceMilliOhm)}\n${String.format(java.util.Locale.US, "%.2f", jar.voltage)}V",
                                color = color,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 2,
                            )
                        }
                    }
                    // Pads a short last row with empty weighted spacers so its buttons keep the
                    // width of full rows; 10 jars give rows of 4, 4 and 2, and the last row gets 2
                    // spacers.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = { showJars.value = !showJars.value }) {
                // While the table is hidden the toggle reads "Edit jars", since the jar buttons
                // are where edits start.
                Text(if (showJars.value) "Hide jars" else "Edit jars")
            }
            TextButton(onClick = { editRef.value = true }) { Text("Edit reference") }
            TextButton(onClick = onRemove) { Text("Remove") }
        }
    }
}
