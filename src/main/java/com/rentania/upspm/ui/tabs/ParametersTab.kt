/*
 * Shows one visit's parameter readings as a single scrolling list, with every input writing
 * straight back into the visit's parameters map through vm.update. The field set comes from the
 * unit's parameter layout. Past readings come from two view-model flows, changes and previous, and
 * the screen recomposes when either emits. The list runs in a set order: header notes, then
 * photo-read suggestion cards with accept and ignore, then a card of parameter changes, then the
 * grouped layout fields. Below those come editable cells carried from the last report's tables,
 * then any m-numbered keys that the layout has no field for.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.GlowButton
import com.rentania.upspm.ui.InfoCard
import com.rentania.upspm.ui.SectionTitle

/** Readings for one visit, grouped by the unit's parameter layout,
 *  with last visit's values shown beside each field. */
@Composable
fun ParametersTab(vm: AppViewModel, v: Visit) {
    // Only ParameterChange entries are used below; other Change kinds in this list do not appear
    // on this tab.
    val changes by vm.changes.collectAsState()
    // Null when there is no previous visit; every later use goes through safe calls, so fields
    // then show no last value.
    val previous by vm.previous.collectAsState()
    val fields = ParameterLayouts.fields(v.unit.parameterLayout)
    // groupBy keeps groups in the order they first appear and keeps layout order inside each
    // group, so sections follow the layout.
    val grouped = fields.groupBy { it.group }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text(ParameterLayouts.title(v.unit.parameterLayout))
            Text(
                "Read these off the UPS display. Values print exactly as typed, " +
                    "so include the unit (486V, 60.0 Hz, 14kW). A Display photo on " +
                    "the Photos tab can be read with AI and accepted here.",
                style = MaterialTheme.typography.bodySmall,
            )
            // all on an empty map is true, so this warning also shows when the visit has no
            // parameter entries at all, as long as legacy table XML exists.
            if (v.legacyParameterTableXml.isNotBlank() && v.parameters.values.all { it.isBlank() }) {
                Text(
                    "This unit's report uses a table the app does not have fields for " +
                        "yet. The previous report's table is printed as-is; edit its " +
                        "values in Word after generating, or type values below to " +
                        "replace it with the standard table.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (v.carriedOverFromDate.isNotBlank()) {
                Text(
                    "Values start as the " + ReportTokens.formatDate(v.carriedOverFromDate) +
                        " readings. Overwrite each with today's; unchanged ones are " +
                        "flagged on the Report tab.",
                    color = TcColors.Amber,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Only suggestions of kind "readings" get a card; accepting or ignoring one is handed to
        // the view model by its id.
        items(v.suggestions.filter { it.kind == "readings" }) { s ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Read from photo (" + s.values.size + " values)",
                        style = MaterialTheme.typography.titleSmall)
                    for ((key, value) in s.values) {
                        val label = ParameterLayouts.label(v.unit.parameterLayout, key, s.labels)
                        val conf = s.confidence[key]
                        // A missing confidence or "high" adds nothing; "medium" gives "  (medium
                        // confidence)".
                        val flag = if (conf != null && conf != "high") "  (" + conf + " confidence)" else ""
                        Text(label + ": " + value + flag,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // Each present part starts with a space and the parts are joined with commas,
                    // so load 50 and duration 10 give " 50% load, 10 min" after the method.
                    s.batteryTest?.let { t ->
                        val bits = listOfNotNull(
                            t.loadPercent?.let { " $it% load" },
                            t.durationMinutes?.let { " $it min" },
                            t.startVolts?.let { " $it V" },
                            t.endVolts?.let { " to $it V" },
                            t.result.takeIf { it.isNotBlank() }?.let { " $it" },
                        ).joinToString(",")
                        Text("Battery test from the log: " + t.method + bits +
                            (t.notes.takeIf { it.isNotBlank() }?.let { ". $it" } ?: ""),
                            color = TcColors.Green, style = MaterialTheme.typography.bodySmall)
                    }
                    if (s.strings.isNotEmpty()) {
                        // Jars are summed across all strings; two strings of 40 jars read "80 jars
                        // in 2 string(s)".
                        val jars = s.strings.sumOf { it.jars.size }
                        Text("Battery readings from the monitor: " + jars + " jars in " +
                            s.strings.size + " string(s); they become today's strings when accepted.",
                            color = TcColors.Green, style = MaterialTheme.typography.bodySmall)
                    }
                    if (s.note.isNotBlank()) {
                        Text("Note: " + s.note, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GlowButton(onClick = { vm.acceptSuggestion(s.id) }) {
                            Text("Accept the values")
                        }
                        OutlinedButton(onClick = { vm.dismissSuggestion(s.id) }) { Text("Ignore") }
                    }
                }
            }
        }
        val deviations = changes.filterIsInstance<Change.ParameterChange>()
        if (deviations.isNotEmpty()) {
            // Shown only when at least one parameter deviation exists; each change contributes its
            // message line.
            item { InfoCard("Changed since last visit", deviations.map { it.message }, accent = true) }
        }
        for ((group, groupFields) in grouped) {
            item { SectionTitle(group) }
            items(groupFields) { pf ->
                val prior = previous?.parameters?.get(pf.id)
                // The label gets "(last: X)" only when the previous visit has a non-blank value
                // for this id. A missing key shows as an empty field. Adding the pair to the map
                // replaces any earlier value under the same id.
                Field(
                    label = pf.label + if (prior.isNullOrBlank()) "" else "   (last: $prior)",
                    value = v.parameters[pf.id] ?: "",
                    onChange = { nv -> vm.update { it.copy(parameters = it.parameters + (pf.id to nv)) } },
                    hint = pf.hint,
                )
            }
        }
        // Rows carried verbatim from the previous report's tables. Confirm marks them all carried.
        val carried = v.parameterTablesXml.ifEmpty {
            // The list of table XMLs wins; the single legacy XML is used only when that list is
            // empty and the string is non-blank.
            listOfNotNull(v.legacyParameterTableXml.takeIf { it.isNotBlank() })
        }
        // Cells are built only when tables were carried and the layout says carried tables are
        // printed; otherwise this whole section is skipped.
        val cells = if (carried.isNotEmpty() && LegacyTables.printsCarriedTables(v.unit.parameterLayout))
            LegacyTables.editableCells(carried, v.unit.parameterLayout)
            else emptyList()
        if (cells.isNotEmpty()) {
            item {
                // A cell counts as pending while its key is absent or blank in parameters, so the
                // Confirm button disables itself once every cell has a value.
                val pending = cells.count { v.parameters[it.key].isNullOrBlank() }
                SectionTitle("Other table rows (from the last report)")
                Text("These cells are printed from the previous report's own table. " +
                    "Type today's value where it changed; tap Confirm to keep the rest " +
                    "as they are. " + pending + " still unconfirmed.",
                    style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = vm::confirmTableCells, enabled = pending > 0) {
                    Text("Confirm all carried rows (counts for lock & chase)")
                }
            }
            items(cells) { cell ->
                val typed = v.parameters[cell.key]
                // The one-based table number appears only when more than one table was carried.
                // The last-visit hint disappears as soon as something is typed. Edits use the same
                // map-replace as the layout fields.
                Field(
                    label = cell.rowLabel +
                        (if (carried.size > 1) "  [table ${cell.table + 1}]" else "") +
                        (if (typed.isNullOrBlank()) "  (last visit: ${cell.value})" else ""),
                    value = typed ?: "",
                    onChange = { nv -> vm.update { it.copy(parameters = it.parameters + (cell.key to nv)) } },
                )
            }
        }
        // m### keys in this visit's parameters that the layout has no field for.
        val orphanLabels = v.parameters.keys
            .filter { Regex("m\\d{3}").matches(it) && fields.none { f -> f.id == it } }
            .sorted()
        // Keys qualify only if the whole key is "m" plus exactly three digits and no layout field
        // has that id. Sorting them as strings matches numeric order because the width is fixed.
        if (orphanLabels.isNotEmpty()) {
            item {
                SectionTitle("Added for this report only")
                Text("These lines are not on the standard report; they are typed into " +
                    "today's PDF and are not added to the saved template.",
                    style = MaterialTheme.typography.bodySmall)
            }
            // Labels here come from the visit's own parameterLabels, whereas suggestion rows take
            // theirs from the suggestion's labels.
            items(orphanLabels) { key ->
                Field(
                    label = ParameterLayouts.label(v.unit.parameterLayout, key, v.parameterLabels),
                    value = v.parameters[key] ?: "",
                    onChange = { nv -> vm.update { it.copy(parameters = it.parameters + (key to nv)) } },
                )
            }
        }
    }
}
