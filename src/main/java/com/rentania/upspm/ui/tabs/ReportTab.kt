/*
 * Builds the report screen for one visit from several view-model state flows: the current report
 * state, changes since the last visit, AI status, automatic notes and upload status. On every
 * recomposition it derives an advisory "missing" list by comparing the visit with the previous one
 * and checking its fields, photos, battery strings, checklist and carried-over tables. That list
 * is shown separately from the blockers the view model returns. The report state then picks which
 * buttons appear: Generate calls generateReport(false), and only the Blocked state offers
 * generateReport(true) to override. A finished file is passed out through a content URI from
 * shareUri, then the visit-status and upload sections follow.
 */
package com.rentania.upspm.ui.tabs

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.GlowButton
import com.rentania.upspm.ui.InfoCard
import com.rentania.upspm.ui.ReportState
import com.rentania.upspm.ui.SectionTitle

/**
 * MIME type for Word .docx files, used by both the send and the view intents so that only apps
 * that accept Word documents are offered.
 */
private const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

@Composable
fun ReportTab(vm: AppViewModel, v: Visit) {
    val report by vm.report.collectAsState()
    val changes by vm.changes.collectAsState()
    val ctx = LocalContext.current
    val previous by vm.previous.collectAsState()

    // Recomputed on each recomposition from the visit and the previous visit. Every entry is
    // advisory only, and generation still proceeds, unlike the blockers list below.
    val missing = buildList {
        // Reports which carried-over parts still match the previous visit: a strings flag, a count
        // of unchanged parameters, and a service-notes flag.
        val carried = VisitFactory.stillCarriedOver(v, previous)
        if (carried.strings) add("Battery strings are still the ${ReportTokens.formatDate(v.carriedOverFromDate)} test. Read the tester or Generex.")
        if (carried.parameters > 0) add("${carried.parameters} readings are unchanged from the previous visit")
        // Fires when either the newer table list or the single legacy table XML holds data, but
        // only for unit layouts that print carried tables.
        if ((v.parameterTablesXml.isNotEmpty() || v.legacyParameterTableXml.isNotBlank()) &&
            LegacyTables.printsCarriedTables(v.unit.parameterLayout))
            add("Parameters table is the previous report's; only the rows the app knows are updated from the Readings tab. Check the rest in Word.")
        if (carried.serviceNotes) add("Service notes are the previous visit's text")
        if (v.jobNumber.isBlank()) add("Job number")
        if (v.decibelLevel.isBlank()) add("Decibel level (Visit tab)")
        // A missing key gives null, so an unset flag and a blank flag are both reported.
        if (v.headerFlags["batt_monitor"].isNullOrBlank())
            add("Batt monitor Y/N (Visit tab, read every visit; prints N/A until set)")
        if (v.engineers.isEmpty()) add("Lead engineer")
        // Either tester string data or a present batteryTest is enough; the entry appears only
        // when both are absent.
        if (v.stringTests.isEmpty() && !v.batteryTest.isPresent)
            add("Battery test (Batteries tab): tester data or a load / runtime test")
        // Display photos the AI hasn't read yet.
        val unreadDisplays = v.photos.count { it.kind == PhotoKind.DISPLAY && it.aiReadAt.isBlank() }
        // Counts only DISPLAY photos whose aiReadAt is blank. For example, three display photos
        // with one already read give "2 display photo(s)".
        if (unreadDisplays > 0)
            add("$unreadDisplays display photo(s) not read yet; Generate reads them when there is signal, or type the readings yourself")
        // Open-probe jars in each string, as flagged by the battery thresholds.
        v.stringTests.forEach { t ->
            val suspects = suspectJars(
                t.jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) },
                t.referenceImpedanceMilliOhm,
            )
            // suspectJars takes each jar's impedance and voltage plus the string's reference
            // impedance; any jar numbers it returns are listed comma-separated.
            if (suspects.isNotEmpty())
                add("String ${t.label}: jars ${suspects.joinToString()} are open-probe readings (no voltage). Re-test them before the report goes out.")
        }
        // A checklist definition counts as uncommented unless some visit entry has its id and a
        // non-blank comment. With 10 definitions and 7 commented entries, the message reads "3
        // checklist items without a comment".
        val uncommented = Checklist.items.count { item -> v.checklist.none { it.itemId == item.id && it.comment.isNotBlank() } }
        if (uncommented > 0) add("$uncommented checklist items without a comment")
        if (v.serviceNotes.inspection.isBlank()) add("Service notes")
        // Carried-over table cells that have no value typed for this visit.
        val blocks = v.parameterTablesXml.ifEmpty { listOfNotNull(v.legacyParameterTableXml.ifBlank { null }) }
        if (blocks.isNotEmpty() && LegacyTables.printsCarriedTables(v.unit.parameterLayout)) {
            // Counts the editable cells whose key has no non-blank value in v.parameters; a key
            // that is absent counts the same as a blank value.
            val carried = LegacyTables.editableCells(blocks, v.unit.parameterLayout)
                .count { (v.parameters[it.key] ?: "").isBlank() }
            if (carried > 0) add("$carried table cell(s) still hold last visit's values (Readings tab, \"Other table rows\": type today's or confirm unchanged)")
        }
    }

    // Blockers come from the view model rather than the local list, and are shown flagged because
    // they can stop generation.
    val blockers = vm.reportBlockers(v)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle("Report")
        Text("File name: ${VisitJson.reportBaseName(v)}.docx")
        val ai by vm.ai.collectAsState()
        Text(
            when {
                // A missing key is checked before signal, so a phone with no key and no signal
                // shows the key message.
                !ai.ready -> "AI: no OpenRouter key on this phone. Generate will draft the notes from data only. Tap Sync with signal to fetch the key, or enter it in Settings."
                !ai.online -> "AI: no signal. Photos and notes will be finished when the phone is back online."
                else -> "AI: ready (photos read and notes written during Generate)."
            },
            color = if (ai.ready && ai.online) TcColors.Green else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        // Cards are shown in a fixed order (blockers, missing, changes, automatic notes), and a
        // card is skipped when its list is empty.
        if (blockers.isNotEmpty()) InfoCard("Not ready: the notes and chart depend on these", blockers, flagged = true)
        if (missing.isNotEmpty()) InfoCard("Still missing (the report can be generated anyway)", missing)
        if (changes.isNotEmpty()) InfoCard("Changes since last visit", changes.map { it.message }, flagged = true)
        val autoNotes by vm.reportNotes.collectAsState()
        if (autoNotes.isNotEmpty()) InfoCard("Filled in automatically", autoNotes)
        // Edits go through vm.update with a copy of the visit, so the text box shows
        // v.aiInstructions as it comes back from the view model.
        Field("Notes for the AI (optional)", v.aiInstructions, { vm.update { x -> x.copy(aiInstructions = it) } }, singleLine = false)
        Text(
            "Anything the AI should know when it writes the notes or reads the photos: what to mention or leave out, tone, special circumstances (\"customer asked us not to transfer to bypass\", \"keep the batteries section short\", \"the display was showing module 2\"). It cannot add numbers that are not in the visit.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Binding report to s smart-casts it, which lets each branch read that state's own data
        // (step, reasons, message, file).
        when (val s = report) {
            ReportState.Idle -> {
                GlowButton(onClick = { vm.generateReport(false) }) { Text("Generate report") }
                Text("Generate reads any display photos with AI and puts the values in first, then writes the service notes from those values, fills the runtime, and only then builds the document. Photos are optional: readings can be typed on the Readings tab before or after. Values you typed are kept. It stops only if the battery test is missing, still last visit's, or has open-probe jars, and Generate anyway overrides that.", style = MaterialTheme.typography.bodySmall)
            }
            is ReportState.Working -> { CircularProgressIndicator(); Text(s.step) }
            is ReportState.Blocked -> {
                InfoCard("Not built yet", s.reasons, flagged = true)
                Text("Fix these and Generate again. With no signal, photos are read when signal returns. Generate anyway builds the document with the values as they are now.", style = MaterialTheme.typography.bodySmall)
                // A plain retry reruns the checks. Only the outlined button passes true to skip
                // them.
                GlowButton(onClick = { vm.generateReport(false) }) { Text("Generate") }
                OutlinedButton(onClick = { vm.generateReport(true) }) { Text("Generate anyway") }
            }
            is ReportState.Failed -> {
                Text("Report failed: ${s.message}", color = MaterialTheme.colorScheme.error)
                GlowButton(onClick = { vm.generateReport(false) }) { Text("Try again") }
            }
            is ReportState.Done -> {
                // Integer division rounds the size down, so a file under 1024 bytes shows as 0 KB.
                Text("Report ready: ${s.file.name} (${s.file.length() / 1024} KB)")
                Text("A copy is in this phone's Files app under Documents › UPS PM, with the tester's raw data; photos are in the Gallery under Pictures › UPS PM.", style = MaterialTheme.typography.bodySmall)
                GlowButton(onClick = {
                    val uri = vm.shareUri(s.file)
                    val i = Intent(Intent.ACTION_SEND).apply {
                        type = DOCX
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // The subject is the file name with .docx removed.
                        putExtra(Intent.EXTRA_SUBJECT, s.file.nameWithoutExtension)
                        // Without this flag the receiving app could not read the content URI
                        // returned by shareUri.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    ctx.startActivity(Intent.createChooser(i, "Send report"))
                }) { Text("Send report") }
                OutlinedButton(onClick = {
                    val uri = vm.shareUri(s.file)
                    val i = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, DOCX)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    runCatching { ctx.startActivity(i) }.onFailure {
                        vm.showMessage("No app on this phone opens Word files. Install Microsoft Word or Google Docs, or use Share / send.")
                    }
                }) { Text("Open in Word or Docs") }
                // Regenerate runs the normal path again with checks enabled, replacing the Done
                // state while it works.
                OutlinedButton(onClick = { vm.generateReport(false) }) { Text("Regenerate") }
            }
        }

        SectionTitle("Visit status")
        // The button flips the visit's completed flag through the view model, and the section
        // redraws once the updated visit arrives.
        if (v.completed) {
            Text("Marked finished. It shows green on the home screen.", color = TcColors.Green)
            OutlinedButton(onClick = { vm.setCompleted(false) }) { Text("Mark not finished") }
        } else {
            GlowButton(onClick = { vm.setCompleted(true) }, color = TcColors.Green) { Text("Mark visit finished") }
        }

        SectionTitle("Office server")
        val uploadStatus by vm.uploadStatus.collectAsState()
        // The method reference starts the upload directly. Progress and results come back through
        // uploadStatus.
        GlowButton(onClick = vm::uploadVisit) {
            Text("Back up to office server")
        }
        // The status line is hidden while uploadStatus is blank, so it appears only after an
        // upload has reported something.
        if (uploadStatus.isNotBlank()) Text(uploadStatus, style = MaterialTheme.typography.bodySmall)
        Text("The Word file is generated on this device from the visit record. The office opens and finishes it in Word.", style = MaterialTheme.typography.bodySmall)
    }
}
