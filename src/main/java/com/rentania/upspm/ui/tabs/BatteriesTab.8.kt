package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.battery.ImpedanceThresholds
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.battery.summarize
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.ui.Field
import java.util.Locale

// Card for one battery string: impedance summary, jar table and the dialogs that edit
// a single jar reading or the string's reference impedance.
@Composable
private fun StringCard(
    t: StringTest,
    onRemove: () -> Unit,
    onJar: (Int, Double, Double) -> Unit,
    onReference: (Double) -> Unit,
) {
    // Recomputed on every recomposition, so a saved reference changes the thresholds at once.
    val thresholds = ImpedanceThresholds(t.referenceImpedanceMilliOhm)
    val readings = t.jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) }
    val s = summarize(readings, thresholds)
    // Keyed on the label so the jar table collapses again when this card shows a different string.
    val showJars = remember(t.label) { mutableStateOf(false) }
    val editJar = remember { mutableStateOf<Int?>(null) }
    val editRef = remember { mutableStateOf(false) }
    // A set so that per-jar suspect checks in the table are lookups rather than list scans.
    val suspectSet = suspectJars(readings, t.referenceImpedanceMilliOhm).toSet()

    editJar.value?.let { jar ->
        // The jar may have been removed while its dialog was open; drop the edit then.
        val row = t.jars.find { it.jar == jar } ?: run { editJar.value = null; return@let }
        var imp by remember(jar) { mutableStateOf("%.3f".format(Locale.US, row.impedanceMilliOhm)) }
        var volt by remember(jar) { mutableStateOf("%.2f".format(Locale.US, row.voltage)) }
        val valid = imp.toDoubleOrNull() != null && volt.toDoubleOrNull() != null
        AlertDialog(
            onDismissRequest = { editJar.value = null },
            confirmButton = {
                TextButton(
                    enabled = valid,
                    onClick = {
                        onJar(jar, imp.toDouble(), volt.toDouble())
                        editJar.value = null
                    },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editJar.value = null }) { Text("Cancel") } },
            title = { Text("String ${t.label}, jar $jar") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "Type the values shown on the tester for this slot.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Field("Impedance mOhm", imp, { imp = it }, numeric = true)
                    Field("Voltage V", volt, { volt = it }, numeric = true)
                }
            },
        )
    }

    if (editRef.value) {
        // Not keyed, but this remember leaves composition when the dialog closes, so each opening
        // reseeds from the current reference.
        var ref by remember { mutableStateOf("%.2f".format(Locale.US, t.referenceImpedanceMilliOhm)) }
        // As with the jar dialog, Save is enabled only when the text parses as a number.
        AlertDialog(
            onDismissRequest = { editRef.value = false },
            confirmButton = {
                TextButton(
                    enabled = ref.toDoubleOrNull() != null,
                    onClick = {
                        onReference(ref.toDouble())
                        editRef.value = false
                    },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editRef.value = false }) { Text("Cancel") } },
            title = { Text("String ${t.label} reference impedance") },
            text = { Field("Reference mOhm", ref, { ref = it }, numeric = true) },
        )
    }

    Card(Modifier.fillMaxWidth()) {
        CardContent(t, s, suspectSet, showJars, thresholds, editJar, onRemove, editRef)
    }
}
