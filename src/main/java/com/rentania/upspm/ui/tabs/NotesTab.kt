/*
 * NotesTab draws the notes screen for one Visit. It shows the AI drafting controls and status, any
 * pending notes suggestions to accept or dismiss, and the service-note fields with canned quick
 * picks. Below those come customer recommendations, action required and an editable list of
 * findings. Each edit goes back through the view model as a copy of the Visit (update, editNotes
 * or setFinding), so the screen keeps no state of its own and redraws from the Visit passed in.
 * The checklist suggestion is rebuilt from the flagged checklist entries on every recomposition.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentania.upspm.TcColors
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Finding
import com.rentania.upspm.core.visit.Priority
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.GlowButton
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.QuickPicks
import com.rentania.upspm.ui.SectionTitle
import com.rentania.upspm.ui.TwoFields

/**
 * Canned inspection phrases. Each must differ from the others within its first 40 characters,
 * because a pick is matched back by that prefix and find takes the first phrase that fits; the
 * second phrase is shorter than 40 characters, so its label shows the whole sentence plus "...".
 */
private val INSPECTION = listOf(
    "A visual inspection of the UPS and associated equipment was performed. No loose components, damaged wiring, or other visible concerns were identified.",
    "Visual inspection revealed no problems."
)
private val MEASUREMENTS = listOf(
    "Input and output readings were checked and documented. Measurements were acceptable, with no corrective adjustments necessary.",
    "All system parameters are normal. No adjustments were needed."
)
/**
 * Battery phrases; the third is the only one that asks for replacement, so picking it changes the
 * meaning of the notes, not just their wording.
 */
private val BATTERIES = listOf(
    "The batteries were checked for proper placement and overall condition. No visible signs of leakage, swelling, corrosion, or excessive heat were observed.",
    "The batteries tested within acceptable limits.",
    "The batteries are nearing the end of their expected service life. Please plan to replace these batteries as soon as possible. Refer to the graphs on the following pages."
)
/**
 * These are cut to 40 characters with no "..." added, so the label is itself the prefix used to
 * match; "No Recommendations" is shorter than that and shows in full.
 */
private val RECOMMENDATIONS = listOf(
    "No Recommendations",
    "Please plan to replace all batteries as soon as possible based on their age and the impedance readings obtained during today's visit."
)
/**
 * Action picks are shown whole and the picked text is stored as it is.
 */
private val ACTIONS = listOf("No Action Required")

@Composable
fun NotesTab(vm: AppViewModel, v: Visit) {
    // Each flagged entry becomes its item's text from Checklist.byId, with ": comment" added when
    // the comment isn't blank; mapNotNull drops entries whose id isn't found. For example, items
    // "A" (comment "cracked") and "B" (no comment) give "A: cracked" and "B".
    val attention = v.checklist.filter { it.flagged }.mapNotNull { entry ->
        Checklist.byId[entry.itemId]?.text?.let { if (entry.comment.isBlank()) it else "$it: ${entry.comment}" }
    }
    // With nothing flagged this is the fixed sentence; otherwise the lines are joined with "; "
    // and closed with a period, e.g. "Items requiring attention: A: cracked; B.". It is only
    // written into the notes when "Use flagged items" is tapped.
    val checklistSuggestion = if (attention.isEmpty()) "There were no items requiring attention."
        else "Items requiring attention: ${attention.joinToString("; ")}."

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("Service notes")
        // Collecting the AI state as Compose state makes this screen redraw whenever readiness,
        // connectivity or busy status changes.
        val ai by vm.ai.collectAsState()
        GlowButton(onClick = vm::draftNotesWithAi) { Text("Draft every section with AI") }
        Text(
            "Writes the four sections from the readings, battery test, checklist and comparison, then has the AI put them in the report's style. Generate " +
                "does this by itself unless you have typed your own notes here.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The order of checks matters: a missing key is reported before lack of signal, and
        // "working" can only show when the AI is both ready and online.
        val aiStatus = when {
            !ai.ready -> "AI: no OpenRouter key on this phone yet. Tap Sync on the home " +
                "screen with signal, or enter it in Settings."
            !ai.online -> "AI: no signal. Queued work runs when the phone is back online."
            ai.busy -> "AI: working..."
            else -> "AI: ready."
        }
        // Green whenever ready and online, so the busy message also shows in green; only the
        // missing-key and no-signal messages use the error colour.
        Text(
            aiStatus,
            color = if (ai.ready && ai.online) TcColors.Green else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        Field("Notes for the AI (optional)", v.aiInstructions,
            { s -> vm.update { it.copy(aiInstructions = s) } }, singleLine = false)

        // Only suggestions of kind "notes" get a card; a source of "ai" marks a polished reply,
        // and any other source is treated as a fallback draft whose note is shown as the rejection
        // reason.
        v.suggestions.filter { it.kind == "notes" }.forEach { s ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(if (s.source == "ai") "AI-polished notes" else "Notes draft (AI reply was rejected: ${s.note})",
                        style = MaterialTheme.typography.titleSmall)
                    // Only these three keys are previewed; missing or blank values are skipped, so
                    // a card can show just the title and buttons.
                    listOf(
                        "inspection" to "Inspection",
                        "measurements" to "Measurements and adjustments",
                        "batteries" to "Batteries",
                    ).forEach { (key, label) ->
                        s.values[key]?.takeIf { it.isNotBlank() }?.let {
                            Text("$label: $it", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Accepting and dismissing go by suggestion id, not by list position, so
                        // the right suggestion is affected even if the list changes.
                        GlowButton(onClick = { vm.acceptSuggestion(s.id) }) { Text("Use these notes") }
                        TextButton(onClick = { vm.dismissSuggestion(s.id) }) { Text("Dismiss") }
                    }
                }
            }
        }

        // Quick picks show a truncated prefix; the full text is found again by that prefix.
        Field("Inspection", v.serviceNotes.inspection, { vm.editNotes { n -> n.copy(inspection = it) } },
            singleLine = false)
        // A pick replaces the whole field with the full phrase; if no phrase starts with the
        // label's prefix, nothing is written.
        QuickPicks(INSPECTION.map { it.take(40) + "..." }) { pick ->
            INSPECTION.find { it.startsWith(pick.removeSuffix("...")) }?.let { full -> vm.editNotes { it.copy(inspection = full) } }
        }
        Field("Measurements and adjustments", v.serviceNotes.measurements,
            { vm.editNotes { n -> n.copy(measurements = it) } }, singleLine = false)
        QuickPicks(MEASUREMENTS.map { it.take(40) + "..." }) { pick ->
            MEASUREMENTS.find { it.startsWith(pick.removeSuffix("...")) }?.let { full -> vm.editNotes { it.copy(measurements = full) } }
        }
        Field("Batteries", v.serviceNotes.batteries, { vm.editNotes { n -> n.copy(batteries = it) } },
            singleLine = false)
        QuickPicks(BATTERIES.map { it.take(40) + "..." }) { pick ->
            BATTERIES.find { it.startsWith(pick.removeSuffix("...")) }?.let { full -> vm.editNotes { it.copy(batteries = full) } }
        }
        Field("Checklist", v.serviceNotes.checklist, { vm.editNotes { n -> n.copy(checklist = it) } },
            singleLine = false)
        // Writes the checklistSuggestion computed above, replacing anything already typed in the
        // checklist notes.
        QuickPicks(listOf("Use flagged items")) { vm.editNotes { n -> n.copy(checklist = checklistSuggestion) } }
        Field("Battery outlook", v.serviceNotes.outlook, { vm.editNotes { n -> n.copy(outlook = it) } },
            singleLine = false)
        Text(
            "Replacement forecast from the impedance trend across every test on file and the battery age. " +
                "Arithmetic only, no AI; Generate recomputes it unless you have edited the notes.",
            style = MaterialTheme.typography.bodySmall,
        )
        // A null outlook leaves the field untouched; otherwise its text overwrites
        // serviceNotes.outlook through a plain update.
        QuickPicks(listOf("Recompute outlook")) {
            vm.batteryOutlook()?.let { o ->
                vm.update { it.copy(serviceNotes = it.serviceNotes.copy(outlook = o.text)) }
            }
        }

        SectionTitle("Customer recommendations")
        Field("Recommendations", v.customerRecommendations, { vm.update { x -> x.copy(customerRecommendations = it) } },
            singleLine = false)
        // The label is already the bare prefix, so it is matched as it is and the full
        // recommendation replaces the field.
        QuickPicks(RECOMMENDATIONS.map { it.take(40) }) { pick ->
            RECOMMENDATIONS.find { it.startsWith(pick) }?.let { f -> vm.update { it.copy(customerRecommendations = f) } }
        }
        SectionTitle("Action required")
        Field("Action required", v.actionRequired, { vm.update { x -> x.copy(actionRequired = it) } },
            singleLine = false)
        QuickPicks(ACTIONS) { f -> vm.update { it.copy(actionRequired = f) } }

        SectionTitle("Findings (deficiencies and parts)")
        Text(
            "Each finding prints in the report with its priority. Immediate and next-visit items are what the office quotes.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Each card works through the list index i, so edits and removal apply to whichever
        // finding sits at that position in the Visit when the action runs.
        v.findings.forEachIndexed { i, f ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Field("Finding", f.title, { s -> setFinding(vm, i) { it.copy(title = s) } })
                    Field("Detail", f.detail, { s -> setFinding(vm, i) { it.copy(detail = s) } }, singleLine = false)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One chip per Priority entry, with the selected one matching the finding;
                        // the label comes from the enum name, so a name such as "AB_CD" shows as
                        // "Ab cd".
                        Priority.entries.forEach { p ->
                            FilterChip(
                                selected = f.priority == p,
                                onClick = { setFinding(vm, i) { it.copy(priority = p) } },
                                label = { Text(p.name.lowercase().replace('_', ' ').replaceFirstChar(Char::uppercase)) },
                            )
                        }
                    }
                    TwoFields {
                        Field("Part number", f.partNumber, { s -> setFinding(vm, i) { it.copy(partNumber = s) } },
                            modifier = Modifier.weight(2f))
                        // A quantity of zero or less shows as an empty field, and empty or
                        // non-numeric input is stored as 0, so clearing the field round-trips to 0
                        // and back to blank.
                        Field("Qty", f.quantity.takeIf { it > 0 }?.toString() ?: "",
                            { s -> setFinding(vm, i) { it.copy(quantity = s.toIntOrNull() ?: 0) } },
                            modifier = Modifier.weight(1f), numeric = true)
                    }
                    // filterIndexed drops only position i and keeps the other findings in their
                    // order.
                    TextButton(onClick = { vm.update { x -> x.copy(findings = x.findings.filterIndexed { j, _ -> j != i }) } }) {
                        Text("Remove finding")
                    }
                }
            }
        }
        // Appends a finding with an empty title at the end; its other fields come from Finding's
        // defaults.
        GlowButton(onClick = { vm.update { it.copy(findings = it.findings + Finding("")) } }) { Text("Add finding") }
    }
}

/**
 * Rebuilds the findings list, applying f only to the element at index i and keeping the others as
 * they are; an index outside the list leaves every finding unchanged.
 */
private fun setFinding(vm: AppViewModel, i: Int, f: (Finding) -> Finding) {
    vm.update { v -> v.copy(findings = v.findings.mapIndexed { j, x -> if (j == i) f(x) else x }) }
}
