/*
 * Shows the editor for the visit held in the view model, or nothing when there is none. It reads
 * two view-model flows: the current visit and an optional web page URL. While a URL is set, a
 * full-screen capture view takes the editor's place. Otherwise a scaffold shows the customer and
 * unit in the top bar, then a seven-entry tab row whose selected index picks which tab composable
 * gets the view model and the visit.
 */
package com.rentania.upspm.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentania.upspm.TcColors
import com.rentania.upspm.ui.tabs.BatteriesTab
import com.rentania.upspm.ui.tabs.ChecklistTab
import com.rentania.upspm.ui.tabs.NotesTab
import com.rentania.upspm.ui.tabs.OverviewTab
import com.rentania.upspm.ui.tabs.ParametersTab
import com.rentania.upspm.ui.tabs.PhotosTab
import com.rentania.upspm.ui.tabs.ReportTab

/**
 * Order matters: each entry's position is the index the when block below maps to its tab, so
 * reordering here without changing that block shows the wrong content. The label also serves as
 * the icon's content description.
 */
private val TABS = listOf(
    "Visit" to Icons.Outlined.Description,
    "Readings" to Icons.Outlined.Speed,
    "Checklist" to Icons.Outlined.Checklist,
    "Batteries" to Icons.Outlined.BatteryChargingFull,
    "Photos" to Icons.Outlined.PhotoCamera,
    "Notes" to Icons.Outlined.Notes,
    "Report" to Icons.Outlined.Article,
)

@Composable
fun VisitEditorScreen(vm: AppViewModel, snackbar: SnackbarHostState) {
    // Collecting as state makes the screen recompose whenever the current visit or the web page
    // URL changes.
    val visit = vm.current.collectAsState().value
    val webCapture = vm.webPage.collectAsState().value
    // This runs before both early returns, so the chosen tab stays in the composition while the
    // capture view is showing. Being saveable, it also survives configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // With no current visit the screen emits nothing at all, not even the top bar.
    val v = visit ?: return
    // An open web page replaces the editor with the capture screen
    webCapture?.let { url ->
        val title = if (url.contains("/bacs/")) "Generex BACS battery status" else "Generex UPS status"
        // Returning here skips the scaffold entirely until closeWebPage clears the URL.
        WebCaptureScreen(url, title, { vm.saveWebCapture(it, title) }, vm::closeWebPage)
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // A blank customer name falls back to the word "Visit".
                        Text(
                            text = v.site.customerName.ifBlank { "Visit" },
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The make, series and model are joined with spaces and trimmed, then
                        // blank parts are dropped. For example, nickname "North" with make "A",
                        // series "" and model "B" gives "North  ·  A  B", keeping the inner double
                        // space. If all three unit fields are empty, the trimmed text is blank and
                        // is filtered out.
                        val identity = listOf(v.unit.nickname, "${v.unit.make} ${v.unit.series} ${v.unit.model}".trim())
                            .filter { it.isNotBlank() }
                            .joinToString("  ·  ")
                        Text(
                            text = identity,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { vm.saveNow(); vm.goHome() }) { backIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        snackbarHost = { AppSnackbar(snackbar) },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            TabRow(
                selectedTabIndex = tab,
                containerColor = MaterialTheme.colorScheme.surface,
                indicator = { positions ->
                    TabRowDefaults.SecondaryIndicator(
                        modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(positions[tab]) },
                        height = 3.dp,
                        color = TcColors.Blue,
                    )
                },
                divider = { tabDivider() },
            ) {
                TABS.forEachIndexed { i, (name, icon) ->
                    val selected = tab == i
                    // One tint is shared by the icon and the label, so both switch colour
                    // together.
                    val tint = if (selected) TcColors.Blue else MaterialTheme.colorScheme.onSurfaceVariant
                    Tab(
                        selected = selected,
                        onClick = { tab = i },
                        modifier = Modifier.padding(vertical = 6.dp),
                    ) {
                        Icon(icon, name, tint = tint, modifier = Modifier.padding(bottom = 2.dp))
                        Text(
                            name,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp),
                            color = tint,
                            maxLines = 1,
                        )
                    }
                }
            }
            // The else branch leaves the content area empty for any index outside 0 to 6.
            when (tab) {
                0 -> OverviewTab(vm, v)
                1 -> ParametersTab(vm, v)
                2 -> ChecklistTab(vm, v)
                3 -> BatteriesTab(vm, v)
                4 -> PhotosTab(vm, v)
                5 -> NotesTab(vm, v)
                6 -> ReportTab(vm, v)
                else -> {}
            }
        }
    }
}
