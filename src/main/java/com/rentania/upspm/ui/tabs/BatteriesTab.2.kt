package com.rentania.upspm.ui.tabs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.InfoCard
import com.rentania.upspm.ui.SectionTitle
import java.util.Locale

@Composable
fun ColumnScope.BatteriesTab(v: Visit, vm: AppViewModel) {
    val usbState by vm.usb.state.collectAsState()
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { list -> if (list.isNotEmpty()) vm.attachDocuments(list) }
    // The prior visit, passed to each bank row.
    val prevVisit by vm.previous.collectAsState(initial = null)
    val changes by vm.changes.collectAsState()
    val load by vm.ibexLoad.collectAsState()

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Button(onClick = { picker.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Add Visit Tester Data")
                    }
                    Button(
                        onClick = { vm.usb.read() },
                        enabled = usbState.connected,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Read tester over USB")
                    }
                }
            }
        }

        item {
            GenerexCard(vm, v)
        }

        item {
            BatteryTestCard(vm, v)
        }

        item {
            // The outlook is recomputed only when the string tests or the unit's battery change;
            // any other recomposition reuses the cached result.
            val regime = remember(v.stringTests, v.unit.battery) { vm.batteryOutlook() }
            // The whole outlook card is left out when there is no outlook or its text is blank.
            if (regime != null && regime.text.isNotBlank()) {
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            "Battery outlook",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        regime.planBy?.let { by ->
                            // Month name in title case, e.g. "March 2027".
                            val month = by.month.name.lowercase(Locale.ROOT)
                                .replaceFirstChar { it.uppercase(Locale.ROOT) }
                            Text(
                                "Plan replacement by $month ${by.year}",
                                color = if (!by.isAfter(
                                        java.time.LocalDate.now().plusMonths(12)
                                    )
                                ) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    TcColors.amber
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Text(
                            regime.text,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        regime.trends.forEach { tr ->
                            Text(
                                "String %s: highest jar %.2f → %.2f mΩ over %d tests (%.2f mΩ/yr)".format(
                                    Locale.US,
                                    tr.label,
                                    tr.first.max,
                                    tr.last.max,
                                    tr.points,
                                    tr.maxSlopePerYear,
                                ),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(
                            "Printed under the Batteries note. Sync downloads the unit's full test history so the trend has every visit.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        // Only jar impedance rises are listed here, and the card is left out when there are none.
        val rows = changes.filterIsInstance<Change.JarImpedanceRise>()
        if (rows.isNotEmpty()) {
            item {
                InfoCard(
                    "Jars that rose 25% or more since last visit",
                    rows.map { it.message },
                    true,
                )
            }
        }

        // Tester data: banks attach as strings automatically with the last
        // report's reference impedance.
        load?.let { load ->
            item {
                SectionTitle("Tester data: ${load.sourceName}")
                Text(
                    "${load.kind}. Banks are attached as strings automatically with the last report's reference impedance; re-attach a bank here only if it landed on the wrong string.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (load.warnings.isNotEmpty()) {
                    InfoCard("Check the tester data", load.warnings, true)
                }
            }
            val banks = load.dataset.banksWithData
            // Lazy list keys must be unique across the whole list, so bank keys carry a "bank"
            // prefix and string keys a "str" prefix; two banks with the same number would still
            // collide.
            items(banks.size, key = { "bank" + banks[it].number }) { i ->
                bankItem(banks, load, v, vm, prevVisit, i)
            }
        }
        if (v.stringTests.isNotEmpty()) {
            item {
                SectionTitle("Strings on this report")
                val prev = vm.previous.collectAsState(initial = null).value
                // The carried-over notice compares this report with the previous visit, so it
                // shows only while the strings still come from that earlier test.
                if (VisitFactory.stillCarriedOver(v, prev).strings) {
                    InfoCard(
                        "Still the previous visit's battery test",
                        listOf(
                            "These strings are from ${ReportTokens.formatDate(v.carriedOverFromDate)}. Reading the tester or Generex replaces them with today's test.",
                        ),
                        true,
                    )
                }
            }
            // Keys come from the string label, so two strings with the same label on one report
            // would give duplicate keys.
            items(v.stringTests.size, key = { "str" + v.stringTests[it].label }) { i ->
                stringTestItem(v.stringTests, vm, i)
            }
        } else {
            item {
                Text(
                    "No battery strings on this report yet.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
