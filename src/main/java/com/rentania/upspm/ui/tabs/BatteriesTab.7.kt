package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.ibex.Bank
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.GlowButton
import com.rentania.upspm.ui.Pill
import java.time.format.DateTimeFormatter

// Body of the bank attach card: the bank title row, the status texts, the label and reference
// fields, and the attach button.
@Composable
private fun bankAttachCardBody(
    bank: Bank,
    refVal: Double?,
    attachedAs: String?,
    onAttach: (String, Double) -> Unit,
    labelState: MutableState<String>,
    defaultLabel: String,
    green: Color,
    fmt: DateTimeFormatter,
    refState: MutableState<String>,
) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Tester bank ${bank.number} (${bank.name}): ${bank.jarCount} jars",
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            if (attachedAs != null) {
                Pill("On the report as String $attachedAs  ✓", green, true)
            }
        }
        // Test date, when the bank has one.
        bank.testedAt?.let { Text("Tested ${it.format(fmt)}", style = MaterialTheme.typography.bodySmall) }
        // The readings must not be empty, because min() and max() throw on an empty list.
        val imps = bank.readings.map { it.impedanceMilliOhm }
        // Locale.US keeps a dot as the decimal mark on every device, e.g. 0.412 rather than 0,412.
        Text(
            "Impedance %.3f to %.3f (avg %.3f) mOhm".format(
                java.util.Locale.US, imps.min(), imps.max(), imps.average(),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        // Jars flagged as suspect against the reference are named before attaching.
        val suspects = com.rentania.upspm.core.battery.suspectJars(bank.readings, refVal ?: 0.0)
        if (suspects.isNotEmpty()) {
            Text(
                "Check slots ${suspects.joinToString()}: no voltage or off-scale impedance, as saved when a " +
                    "clip was off the post. Re-test those jars on the tester.",
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each edit is uppercased and cut to two characters, so typing "ab7" leaves "AB".
            Field("String", bankAttachCardLabel(labelState),
                remember(labelState) { { v -> setBankAttachCardLabel(labelState, v.uppercase().take(2)) } },
                Modifier.weight(1f))
            Field("Reference mOhm", bankAttachCardRef(refState),
                remember(refState) { { v -> setBankAttachCardRef(refState, v) } },
                Modifier.weight(2f), number = true)
        }
        // Attaching needs a reference above zero. A blank label falls back to defaultLabel, and
        // the caption uses the same fallback, so it names the string that will be attached.
        if (attachedAs == null) {
            // The click lambda is keyed on refVal so it never sends a stale reference. The label
            // is read from its state at click time.
            GlowButton(
                onClick = remember(onAttach, labelState, defaultLabel, refVal) {
                    { onAttach(bankAttachCardLabel(labelState).ifBlank { defaultLabel }, refVal ?: 0.0) }
                },
                enabled = refVal != null && refVal > 0,
            ) { Text("Attach as String ${bankAttachCardLabel(labelState).ifBlank { defaultLabel }}") }
        } else {
            // Re-attaching makes the same call as attaching and has the same enable rule.
            OutlinedButton(
                onClick = remember(onAttach, labelState, defaultLabel, refVal) {
                    { onAttach(bankAttachCardLabel(labelState).ifBlank { defaultLabel }, refVal ?: 0.0) }
                },
                enabled = refVal != null && refVal > 0,
            ) { Text("Re-attach as String ${bankAttachCardLabel(labelState).ifBlank { defaultLabel }}") }
        }
    }
}
