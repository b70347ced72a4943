package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.visit.BatteryTestRecord
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.PickField
import java.util.Locale
import kotlin.math.floor

@Composable
private fun ColumnScope.batteryTestCardContent(methods: List<Pair<String, String>>, vm: AppViewModel, t: BatteryTestRecord) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Battery test done another way", style = MaterialTheme.typography.titleMedium)
        Text(
            "A load test, runtime test or monitor readings. The report's Batteries section is written from these numbers, and the report can be generated with this instead of tester data (or with both).",
            style = MaterialTheme.typography.bodySmall,
        )
        // Maps the stored method key to its label and back, so every t.method must appear in
        // methods and labels must be unique; an unmatched key or label throws
        // NoSuchElementException.
        PickField(
            "Test",
            methods.first { it.first == t.method }.second,
            methods.map { it.second },
            remember(vm) {
                { label: String -> batteryTestCardSet(vm) { it.copy(method = methods.first { m -> m.second == label }.first) } }
            },
        )
        if (t.isPresent()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Whole numbers show without a decimal part, so 80.0 reads "80" while 80.5 stays
                // "80.5".
                Field(
                    "Load %",
                    t.loadPercent?.let { v ->
                        String.format(Locale.US, "%s", if (v == floor(v)) v.toLong().toString() else "$v")
                    } ?: "",
                    remember(vm) { { text: String -> batteryTestCardSet(vm) { it.copy(loadPercent = text.toDoubleOrNull()) } } },
                    modifier = Modifier.weight(1f),
                    numeric = true,
                )
                Field(
                    "Minutes",
                    t.durationMinutes?.let { v -> if (v == floor(v)) v.toLong().toString() else "$v" } ?: "",
                    remember(vm) { { text: String -> batteryTestCardSet(vm) { it.copy(durationMinutes = text.toDoubleOrNull()) } } },
                    modifier = Modifier.weight(1f),
                    numeric = true,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Volts use plain toString, so 12.0 shows as "12.0", unlike the load and minutes
                // fields.
                Field(
                    "Start volts", t.startVolts?.toString() ?: "",
                    remember(vm) { { text: String -> batteryTestCardSet(vm) { it.copy(startVolts = text.toDoubleOrNull()) } } },
                    modifier = Modifier.weight(1f), numeric = true,
                )
                Field(
                    "End volts", t.endVolts?.toString() ?: "",
                    remember(vm) { { text: String -> batteryTestCardSet(vm) { it.copy(endVolts = text.toDoubleOrNull()) } } },
                    modifier = Modifier.weight(1f), numeric = true,
                )
            }
            // Result is stored lowercase as "pass" or "fail"; any other stored value shows no
            // selection.
            PickField(
                "Result",
                when (t.result) {
                    "pass" -> "Pass"
                    "fail" -> "Fail"
                    else -> ""
                },
                listOf("Pass", "Fail"),
                remember(vm) { { r: String -> batteryTestCardSet(vm) { it.copy(result = r.lowercase()) } } },
            )
            Field(
                "Notes",
                t.notes,
                remember(vm) { { text: String -> batteryTestCardSet(vm) { it.copy(notes = text) } } },
                singleLine = false,
            )
        }
    }
}
