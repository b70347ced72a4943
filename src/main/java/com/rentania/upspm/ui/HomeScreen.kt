package com.rentania.upspm.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentania.upspm.R
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Visit
import kotlinx.coroutines.launch

/**
 * Comparing b to a sorts later startedAt first.
 */
private val StartedAtDescending = Comparator<Visit> { a, b -> compareValues(b.startedAt, a.startedAt) }

/**
 * The start screen: the visits on this tablet, a new visit, sync, settings and a unit code.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(vm: AppViewModel, snackbar: SnackbarHostState) {
    val visits by vm.visits.collectAsState()
    val syncStatus by vm.syncStatus.collectAsState()
    val ai by vm.ai.collectAsState()
    val updateAvailable by vm.updateAvailable.collectAsState()
    val updateStatus by vm.updateStatus.collectAsState()
    // The visit waiting for the delete confirmation; a left swipe sets it.
    val toDelete = remember { mutableStateOf<Visit?>(null) }
    var code by remember { mutableStateOf("") }

    toDelete.value?.let { visit ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            confirmButton = {
                TextButton(onClick = { vm.deleteVisit(visit.id); toDelete.value = null }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { toDelete.value = null }) { Text("Cancel") } },
            title = { Text("Delete this visit?") },
            text = { Text("${visit.site.customerName.ifBlank { "Visit" }}: the visit, its photos and its report are removed from this tablet.") },
        )
    }

    // Four groups, each newest first; "imp-" visits are the office's reports downloaded by Sync.
    val imported = visits.filter { it.id.startsWith("imp-") }
    val own = visits.filterNot { it.id.startsWith("imp-") }
    val sections = listOf(
        "In progress" to own.filter { !it.completed && it.finishedAt.isBlank() }.sortedWith(StartedAtDescending),
        "Report made" to own.filter { !it.completed && it.finishedAt.isNotBlank() }.sortedWith(StartedAtDescending),
        "Finished" to own.filter { it.completed }.sortedWith(StartedAtDescending),
        "On file (office reports)" to imported.sortedWith(StartedAtDescending),
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = vm::syncFromServer) { Icon(Icons.Default.Sync, "Sync") }
                    IconButton(onClick = vm::openSettings) { Icon(Icons.Default.Settings, "Settings") }
                },
            )
        },
        snackbarHost = { AppSnackbar(snackbar) },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                GlowButton(onClick = vm::startNewVisit, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Add, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Start a visit")
                }
            }
            item {
                // A scanned or typed upspm://unit/<id> code opens that unit's visit.
                TwoFields {
                    Field("Unit code", code, { code = it }, Modifier.weight(1f), placeholder = "upspm://unit/…")
                    OutlinedButton(
                        onClick = { vm.handleScannedCode(code); code = "" },
                        enabled = code.isNotBlank(),
                        modifier = Modifier.padding(top = 8.dp),
                    ) { Text("Open") }
                }
            }
            if (updateAvailable) {
                item {
                    // The download lives on the Settings screen.
                    Text(
                        updateStatus,
                        color = TcColors.Amber,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.fillMaxWidth().clickable(onClick = vm::openSettings),
                    )
                }
            }
            if (syncStatus.isNotBlank()) {
                item { Text(syncStatus, style = MaterialTheme.typography.bodySmall) }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "AI: ${if (ai.online) "online" else "offline"}, " +
                            "${if (ai.ready) "key set" else "no key"}, " +
                            "${ai.pending} queued" +
                            (if (ai.busy) ", working" else "") +
                            (if (ai.lastError.isNotBlank()) ", last error: ${ai.lastError}" else ""),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    if (ai.pending > 0 && !ai.busy) TextButton(onClick = vm::processAiQueue) { Text("Run now") }
                }
            }
            if (visits.isEmpty()) {
                item {
                    Text(
                        "No visits on this tablet yet. Start a visit, or tap Sync to download the units.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            sections.forEach { (title, list) ->
                if (list.isNotEmpty()) {
                    item { SectionTitle(title) }
                    // Keyed on the id, so each row's swipe state stays with its visit.
                    items(list, key = { it.id }) { visit -> VisitRow(visit, vm, toDelete) }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VisitRow(visit: Visit, model: AppViewModel, toDelete: MutableState<Visit?>) {
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    SwipeToDismissBox(
        state = state,
        onDismiss = { value ->
            when (value) {
                // Only records the visit in toDelete; nothing is removed here.
                SwipeToDismissBoxValue.EndToStart -> toDelete.value = visit
                // Start-to-end swipe toggles completion directly.
                SwipeToDismissBoxValue.StartToEnd -> model.toggleCompleted(visit.id)
                else -> {}
            }
            // Never lets the swipe settle; the row springs back after the action.
            scope.launch { state.reset() }
        },
        backgroundContent = {
            Row(
                Modifier.fillMaxSize().background(TcColors.SurfaceHigh).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.CheckCircle, "Finished", tint = TcColors.Green)
                Spacer(Modifier.weight(1f))
                Icon(Icons.Default.Delete, "Delete", tint = TcColors.ErrorRed)
            }
        },
    ) {
        val green = TcColors.Green
        // Card accent: none for "imp-" ids, green when completed, blue when finished,
        // amber when string tests exist and the visit was not carried over.
        val accent: Color? = when {
            // Order matters: an "imp-" id gets no accent even when completed or finished.
            visit.id.startsWith("imp-") -> null
            visit.completed -> green
            visit.finishedAt.isNotBlank() -> TcColors.Blue
            visit.stringTests.isNotEmpty() && visit.carriedOverFromVisitId.isBlank() -> TcColors.Amber
            else -> null
        }
        // Keyed on model and visit, so the click handler is rebuilt only when either changes.
        val onClick = remember(model, visit) { { model.openVisit(visit.id) } }
        TcCard(
            Modifier.fillMaxWidth(),
            accent = accent,
            onClick = onClick,
        ) {
            VisitCardContent(visit, green)
        }
    }
}

/** The card body: customer, unit, date, job number and where the visit stands. */
@Composable
private fun VisitCardContent(visit: Visit, green: Color) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(visit.site.customerName.ifBlank { "Visit" }, style = MaterialTheme.typography.titleSmall)
        val identity = listOf(visit.unit.nickname, "${visit.unit.make} ${visit.unit.series} ${visit.unit.model}".trim())
            .filter { it.isNotBlank() }
            .joinToString("  ·  ")
        if (identity.isNotBlank()) Text(identity, style = MaterialTheme.typography.bodySmall)
        Text(
            listOf(ReportTokens.formatDate(visit.startedAt), visit.jobNumber.takeIf { it.isNotBlank() }?.let { "Job $it" })
                .filterNotNull().filter { it.isNotBlank() }.joinToString("  ·  "),
            style = MaterialTheme.typography.bodySmall,
        )
        when {
            visit.id.startsWith("imp-") -> Text("On file (imported report)", style = MaterialTheme.typography.labelSmall)
            visit.completed -> Text("Finished", color = green, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            visit.finishedAt.isNotBlank() -> Text("Report made", color = TcColors.Blue, style = MaterialTheme.typography.labelMedium)
            else -> {}
        }
    }
}
