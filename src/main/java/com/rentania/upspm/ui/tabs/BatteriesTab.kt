/*
 * Builds the Batteries tab, a lazy list of cards for getting battery readings onto a visit and for
 * reviewing them. Data arrives from the AppViewModel flows (previous, changes, ibex, usb,
 * generex), which are collected as Compose state so any emission recomposes the tab. Every edit
 * goes back through a view-model call (update, attachBank, updateJar, setStringReference,
 * removeString or a read/pull action), and the resulting new Visit is passed back in as v. Local
 * remembered state holds only text that has not been saved yet and flags for which dialog or table
 * is open. Tester banks are shown first, and attaching one turns it into a string test that then
 * appears in the strings section below.
 */
package com.rentania.upspm.ui.tabs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.battery.ImpedanceThresholds
import com.rentania.upspm.core.battery.JarStatus
import com.rentania.upspm.core.battery.StringSummary
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.battery.summarize
import com.rentania.upspm.core.generex.Cs141
import com.rentania.upspm.core.ibex.Bank
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.BatteryTestRecord
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.GenerexState
import com.rentania.upspm.ui.GlowButton
import com.rentania.upspm.ui.InfoCard
import com.rentania.upspm.ui.PickField
import com.rentania.upspm.ui.Pill
import com.rentania.upspm.ui.SectionTitle
import com.rentania.upspm.ui.TcCard
import com.rentania.upspm.ui.UsbState
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

/**
 * Lays out the tab top to bottom: tester and network-card input cards, the manual battery test
 * card, the outlook, rise warnings, tester banks, then the strings already on the report. Most
 * sections are skipped when their data is null or empty, so the card count varies between visits.
 */
@Composable
fun BatteriesTab(vm: AppViewModel, v: Visit) {
    // Each collected flow recomposes this tab whenever it emits, so the list always reflects the
    // latest view-model state.
    // The prior visit, passed to each bank row.
    val prevVisit by vm.previous.collectAsState(initial = null)
    // Changes since the prior visit; only the impedance-rise kind is used below.
    val changes by vm.changes.collectAsState()
    // The loaded tester data; while it is null the whole tester section, including every bank
    // card, is left out.
    val load by vm.ibex.collectAsState()

    // Items that can repeat carry explicit keys, so scroll position and remembered field text stay
    // with the right bank or string when the lists change.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            UsbCard(vm)
        }

        item {
            GenerexCard(vm, v)
        }

        item {
            BatteryTestCard(vm, v)
        }

        item {
            // The outlook is cached against the string tests and the unit's battery, so it is
            // recomputed only when one of those changes. A null result or blank text hides the
            // card entirely.
            val forecast = remember(v.stringTests, v.unit.battery) { vm.batteryOutlook() }
            if (forecast != null && forecast.text.isNotBlank()) {
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            "Battery outlook",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The plan-by line appears only when the forecast carries a date.
                        forecast.planBy?.let { by ->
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
                                    TcColors.Amber
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Text(
                            forecast.text,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // One line per string trend, formatted with Locale.US so decimals always
                        // use a dot. For example, label A, first max 0.5, last max 0.62, 3 points
                        // and slope 0.06 give "String A: highest jar 0.50 → 0.62 mΩ over 3 tests
                        // (0.06 mΩ/yr)".
                        forecast.trends.forEach { tr ->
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
        // Only JarImpedanceRise changes are kept here; other Change types are dropped, and the
        // card is added only when at least one remains.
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
                // The source name, kind and any load warnings share one list item, so they scroll
                // as a block above the bank cards.
                SectionTitle("Tester data: ${load.sourceName}")
                Text(
                    "${load.kind}. Banks are attached as strings automatically with the last report's reference impedance; re-attach a bank here only if it landed on the wrong string.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (load.warnings.isNotEmpty()) {
                    InfoCard("Check the tester data", load.warnings, true)
                }
            }
            // Keys are "bank" plus the bank number, and string keys use a "str" prefix, so the two
            // kinds cannot collide. Lazy lists reject duplicate keys, so bank numbers must be
            // unique within banksWithData.
            val banks = load.dataset.banksWithData
            items(banks.size, key = { "bank" + banks[it].number }) { i ->
                bankItem(banks, v, vm, prevVisit, i)
            }
        }
        // Either the strings section or a one-line placeholder is shown, never both.
        if (v.stringTests.isNotEmpty()) {
            item {
                SectionTitle("Strings on this report")
                // The notice appears only when stillCarriedOver reports the strings as still
                // copied from the previous visit; the date shown is the visit's
                // carriedOverFromDate.
                val prev = vm.previous.collectAsState(initial = null).value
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
            // Keyed by string label, so labels must be unique within the visit's string tests.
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

/**
 * Shows the USB tester status, with one branch per UsbState, plus a file-import fallback that is
 * always available. Reading can be started from TesterFound and from Error; Cancel is offered only
 * while waiting for the transfer.
 */
@Composable
private fun UsbCard(vm: AppViewModel) {
    val usb by vm.usb.collectAsState()

    // The picker returns null when the user backs out, and that case is ignored; any chosen
    // document goes to importIbexFile.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) vm.importIbexFile(uri) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Usb, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("IBEX-Pro over USB", style = MaterialTheme.typography.titleMedium)
                }
                // The when covers every state shown here, and each state replaces the previous
                // one's text and buttons.
                when (val state = usb) {
                    UsbState.NoTester -> {
                        Text("No tester detected. Plug the IBEX-Pro's USB cable into the tablet (USB-C adapter).")
                    }
                    is UsbState.TesterFound -> {
                        Text("Detected: ${state.description}")
                        GlowButton(vm::readFromTester) { Text("Read from tester") }
                    }
                    UsbState.WaitingForTransfer -> {
                        Text("Ready. On the IBEX-Pro, select  Data Transfer  now.", fontWeight = FontWeight.SemiBold)
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        OutlinedButton(vm::cancelUsb) { Text("Cancel") }
                    }
                    is UsbState.Receiving -> {
                        // Progress is received divided by total; for example, 512 of 2048 bytes
                        // gives a bar at 0.25.
                        Text("Receiving ${state.received} of ${state.total} bytes")
                        LinearProgressIndicator(
                            progress = { state.received.toFloat() / state.total },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    is UsbState.Error -> {
                        Text(state.message, color = MaterialTheme.colorScheme.error)
                        GlowButton(vm::readFromTester) { Text("Try again") }
                    }
                }
                OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }) {
                    Icon(Icons.Default.FileOpen, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Import a saved IBEX file instead")
                }
            }
        }
    }
}

// Draws the Generex CS141 network-card panel: its title, IP field, action buttons,
// and the status, battery and BACS readings.
@Composable
private fun GenerexCard(vm: AppViewModel, v: Visit) {
    // Pull progress and results; only the Working state changes which buttons are enabled.
    val genState by vm.generex.collectAsState()
    // Prefill with the card IP stored on the unit, else empty; reset when the visit changes.
    val host = remember(v.id) {
        mutableStateOf(v.unit.network["generex_ip"] as String? ?: "")
    }

    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Generex CS141 (network card)", style = MaterialTheme.typography.titleMedium)
            Text(
                "Connect the tablet to the GL.iNet Wi-Fi with the card on its Ethernet port, then pull. " +
                    "UPS readings fill the Readings tab; BACS battery modules become strings.",
                style = MaterialTheme.typography.bodySmall,
            )

            // Text is stored exactly as typed. saveCardIp, openUpsPage and openBacsPage trim it
            // first, while pullFromCard passes host.value as it is.
            Field(
                "Card IP address",
                host.value,
                onChange = { host.value = it },
                placeholder = "e.g. 10.6.68.247",
            )

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Disabled while a pull is running so a second read cannot start on top of it. The
                // other buttons depend only on a non-blank host and stay usable during a pull.
                GlowButton(
                    { pullFromCard(vm, host) },
                    enabled = genState !is GenerexState.Working,
                ) { Text("Pull from Generex card") }
                OutlinedButton(
                    { saveCardIp(vm, host) },
                    enabled = host.value.isNotBlank(),
                ) { Text("Save in visit notes") }
                OutlinedButton(
                    { openUpsPage(vm, host) },
                    enabled = host.value.isNotBlank(),
                ) { Text("Open card web UI") }
                OutlinedButton(
                    { openBacsPage(vm, host) },
                    enabled = host.value.isNotBlank(),
                ) { Text("BACS page") }
            }

            // Idle shows nothing; every other state adds a status block under the buttons.
            when (val s = genState) {
                GenerexState.Idle -> Unit
                is GenerexState.Working -> {
                    Text("Reading ${s.host} over Modbus/TCP...")
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                is GenerexState.Failed -> Text(
                    "Could not read ${s.host}: ${s.message}. Check the Wi-Fi, the card's IP, and " +
                        "that Modbus is enabled on the card (Services page).",
                    color = MaterialTheme.colorScheme.error,
                )
                is GenerexState.Done -> {
                    // For a successful pull, appliedParameters is the count reported back for
                    // readings that were written into the visit.
                    val snap = s.snapshot
                    Text(
                        "Read OK. ${s.appliedParameters} readings filled. Status: ${snap.statusText}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The battery line appears only when a voltage was read; a missing capacity or
                    // autonomy is shown as "-".
                    snap.batteryVoltage?.let {
                        Text("Battery ${it}V, capacity ${snap.batteryCapacityPercent ?: "-"}%, " +
                            "autonomy ${snap.autonomyMinutes ?: "-"} min",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    if (snap.activeAlarms.isNotEmpty()) {
                        Text("Alarms: ${snap.activeAlarms.joinToString()}",
                            color = MaterialTheme.colorScheme.error)
                    }
                    // Only modules that report hasReading are counted. For example, with 4 modules
                    // of which 3 have readings, the text says 3 modules. A null bacs shows the
                    // fallback line instead.
                    snap.bacs?.let {
                        val mods = it.modules.count { m -> m.hasReading }
                        Text("BACS: $mods modules on ${it.stringCount} string(s), attached below.",
                            style = MaterialTheme.typography.bodySmall)
                    } ?: Text("No BACS battery modules reported by this card.",
                        style = MaterialTheme.typography.bodySmall)
                }
            }

            Text(
                "Login for the card's web pages: admin / cs141-snmp unless changed on site.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// Reads the card and attaches its BACS modules as strings.
private fun pullFromCard(vm: AppViewModel, host: MutableState<String>) =
    vm.pullFromGenerex(host.value, attachBacs = true)

// Keeps the card IP on the visit's unit, where the pull stores it too.
private fun saveCardIp(vm: AppViewModel, host: MutableState<String>) =
    vm.update { it.copy(unit = it.unit.copy(network = it.unit.network + ("generex_ip" to host.value.trim()))) }

// The card's UPS page in the in-app browser.
private fun openUpsPage(vm: AppViewModel, host: MutableState<String>) =
    vm.openWebPage(Cs141.upsPageUrl(host.value.trim()))

// The card's BACS battery page in the in-app browser.
private fun openBacsPage(vm: AppViewModel, host: MutableState<String>) =
    vm.openWebPage(Cs141.bacsPageUrl(host.value.trim()))

// Stored method keys and their labels; "" is no test. Every key a record can hold is listed.
private val METHODS = listOf(
    "" to "None",
    "load" to "Load test",
    "runtime" to "Runtime test",
    "monitor" to "Battery monitor",
    "other" to "Other",
)

/**
 * Applies f to the batteryTest of the visit handed to update, rather than to the record captured
 * at composition, so each field edit copies only its own property onto the latest record.
 */
private fun batteryTestCardSet(vm: AppViewModel, f: (BatteryTestRecord) -> BatteryTestRecord) =
    vm.update { it.copy(batteryTest = f(it.batteryTest)) }

/**
 * Feeds the shared method list into the card body.
 */
@Composable
private fun BatteryTestCard(vm: AppViewModel, v: Visit) {
    Card(Modifier.fillMaxWidth()) {
        batteryTestCardContent(METHODS, vm, v.batteryTest)
    }
}

/**
 * Edits the visit's battery test record. The method picker is always shown, and the numeric,
 * result and notes fields appear only when the record reports isPresent.
 */
@Composable
private fun ColumnScope.batteryTestCardContent(methods: List<Pair<String, String>>, vm: AppViewModel, t: BatteryTestRecord) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Battery test done another way", style = MaterialTheme.typography.titleMedium)
        Text(
            "A load test, runtime test or monitor readings. The report's Batteries section is written from these numbers, and the report can be generated with this instead of tester data (or with both).",
            style = MaterialTheme.typography.bodySmall,
        )
        // The displayed label is looked up from t.method with first, so the stored method must be
        // one of the keys in methods or the lookup throws. A picked label maps back to its key,
        // for example "Runtime test" to "runtime"; this reverse lookup works because labels are
        // unique.
        PickField(
            "Test",
            methods.first { it.first == t.method }.second,
            methods.map { it.second },
            remember(vm) {
                { label: String -> batteryTestCardSet(vm) { it.copy(method = methods.first { m -> m.second == label }.first) } }
            },
        )
        // Each setter lambda is remembered against vm alone, which keeps its identity stable
        // across recompositions.
        if (t.isPresent) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Whole numbers drop the ".0", so 80.0 shows as "80" and 80.5 as "80.5". The field
                // shows the stored value, not the typed text, so text that does not parse stores
                // null and the field then shows empty.
                Field(
                    "Load %",
                    t.loadPercent?.let { v ->
                        if (v == floor(v)) v.toLong().toString() else "$v"
                    } ?: "",
                    remember(vm) { { text: String -> batteryTestCardSet(vm) { it.copy(loadPercent = text.toDoubleOrNull()) } } },
                    modifier = Modifier.weight(1f),
                    numeric = true,
                )
                // Duration uses the same whole-number formatting as load percent, so 30.0 shows as
                // "30".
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
            // The stored result is the lowercase label ("Pass" becomes "pass"); any other stored
            // value shows as blank.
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
            // Notes are stored verbatim and can span several lines.
            Field(
                "Notes",
                t.notes,
                remember(vm) { { text: String -> batteryTestCardSet(vm) { it.copy(notes = text) } } },
                singleLine = false,
            )
        }
    }
}

/**
 * Works out the defaults for one bank card from its position i in the list, not from its bank
 * number. If a string already carries this bank number, that string's label and reference are
 * used. Otherwise the label is the letter at offset i from 'A' (i = 2 gives "C"), and the
 * reference comes from VisitFactory.referenceFor for that label and index.
 */
@Composable
private fun bankItem(banks: List<Bank>, v: Visit, vm: AppViewModel, prevVisit: Visit?, i: Int) {
    val b = banks[i]
    // The string this bank is already attached as, if any; otherwise the next letter is offered.
    val on = v.stringTests.firstOrNull { it.testerBank == b.number }
    val lbl = on?.label ?: ('A' + i).toString()
    BankAttachCard(
        b, lbl, on?.referenceImpedanceMilliOhm ?: VisitFactory.referenceFor(v.unit, prevVisit, lbl, i), on?.label,
    ) { l, r -> vm.attachBank(b, l, r) }
}

/** A card shown under a tester bank: pick (or edit) the string label and the reference
 *  impedance, then attach it to the report. */

@Composable
private fun BankAttachCard(
    bank: Bank,
    defaultLabel: String,
    defaultRef: Double,
    attachedAs: String?,        // non-null => already on the report under this label
    onAttach: (label: String, referenceMilliOhm: Double) -> Unit,
) {
    // The label and reference text are remembered per bank number, so typed values survive
    // recomposition but are not reset when the defaults for the same bank change.
    val label = remember(bank.number) { mutableStateOf(defaultLabel) }
    val ref = remember(bank.number) {
        // A positive default is shown to two decimals (0.4567 becomes "0.46"); zero or a negative
        // default leaves the field empty.
        mutableStateOf(if (defaultRef > 0) "%.2f".format(Locale.US, defaultRef) else "")
    }
    // Locale.US fixes English month abbreviations and the AM/PM marker for the test time.
    val fmt = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US)
    // Null whenever the reference text is not a number. It drives the suspect check and whether
    // the attach button is enabled.
    val refVal = ref.value.toDoubleOrNull()
    val green = TcColors.Green
    TcCard(
        Modifier.fillMaxWidth(),
        accent = if (attachedAs != null) green else null,
    ) {
        // The card gets a green accent only when the bank is already on the report.
        bankAttachCardBody(bank, refVal, attachedAs, onAttach, label, defaultLabel, green, fmt, ref)
    }
}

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
            // Takes the remaining width so the attached pill stays at the right edge.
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
        // min and max need at least one reading; banks reach this card from banksWithData.
        val imps = bank.readings.map { it.impedanceMilliOhm }
        Text(
            "Impedance %.3f to %.3f (avg %.3f) mOhm".format(
                Locale.US, imps.min(), imps.max(), imps.average(),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        // Jars flagged as suspect against the reference are named before attaching.
        val suspects = suspectJars(bank.readings, refVal ?: 0.0)
        // When the reference text is not numeric, the suspect check runs against a reference of
        // 0.0.
        if (suspects.isNotEmpty()) {
            Text(
                "Check slots ${suspects.joinToString()}: no voltage or off-scale impedance, as saved when a " +
                    "clip was off the post. Re-test those jars on the tester.",
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label is uppercased and cut to two characters, so typing "ab3" stores "AB".
            Field("String", labelState.value,
                remember(labelState) { { v -> labelState.value = v.uppercase().take(2) } },
                Modifier.weight(1f))
            // The reference is kept as raw text, and it is parsed into refVal on each
            // recomposition.
            Field("Reference mOhm", refState.value,
                remember(refState) { { v -> refState.value = v } },
                Modifier.weight(2f), number = true)
        }
        // Attach and re-attach call the same onAttach. A blank label falls back to defaultLabel.
        // Because the button is enabled only for a positive refVal, the 0.0 fallback is never sent
        // from an enabled button. The label state is read at click time, while refVal is a
        // remember key, so the click lambda is rebuilt whenever the reference changes.
        if (attachedAs == null) {
            GlowButton(
                onClick = remember(onAttach, labelState, defaultLabel, refVal) {
                    { onAttach(labelState.value.ifBlank { defaultLabel }, refVal ?: 0.0) }
                },
                enabled = refVal != null && refVal > 0,
            ) { Text("Attach as String ${labelState.value.ifBlank { defaultLabel }}") }
        } else {
            OutlinedButton(
                onClick = remember(onAttach, labelState, defaultLabel, refVal) {
                    { onAttach(labelState.value.ifBlank { defaultLabel }, refVal ?: 0.0) }
                },
                enabled = refVal != null && refVal > 0,
            ) { Text("Re-attach as String ${labelState.value.ifBlank { defaultLabel }}") }
        }
    }
}

/**
 * Binds one string's card to view-model calls addressed by its label, so the label is how each
 * edit finds its string.
 */
@Composable
private fun stringTestItem(tests: List<StringTest>, vm: AppViewModel, i: Int) {
    val t = tests[i]
    StringCard(
        t,
        { vm.removeString(t.label) },
        { jar, imp, volt -> vm.updateJar(t.label, jar, imp, volt) },
        { vm.setStringReference(t.label, it) },
    )
}

// Card for one battery string: impedance summary, jar table and the dialogs that edit
// a single jar reading or the string's reference impedance.
@Composable
private fun StringCard(
    t: StringTest,
    onRemove: () -> Unit,
    onJar: (Int, Double, Double) -> Unit,
    onReference: (Double) -> Unit,
) {
    // Status colours, the summary and the suspect set are all recomputed from the current jars and
    // reference on each recomposition.
    val thresholds = ImpedanceThresholds(t.referenceImpedanceMilliOhm)
    val readings = t.jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) }
    val s = summarize(readings, thresholds)
    // The table toggle is remembered per label; the dialog flags are not keyed, so they stay with
    // this card's slot.
    val showJars = remember(t.label) { mutableStateOf(false) }
    val editJar = remember { mutableStateOf<Int?>(null) }
    val editRef = remember { mutableStateOf(false) }
    val suspectSet = suspectJars(readings, t.referenceImpedanceMilliOhm).toSet()

    // The jar editor is open while editJar holds a jar number; return@let leaves the block without
    // showing a dialog.
    editJar.value?.let { jar ->
        // The jar may have been removed while its dialog was open; drop the edit then.
        val row = t.jars.find { it.jar == jar } ?: run { editJar.value = null; return@let }
        // Fields are prefilled from the saved row, impedance to three decimals and voltage to two,
        // so 0.4 shows as "0.400". They reset when a different jar is opened.
        val imp = remember(jar) { mutableStateOf("%.3f".format(Locale.US, row.impedanceMilliOhm)) }
        val volt = remember(jar) { mutableStateOf("%.2f".format(Locale.US, row.voltage)) }
        // Saving needs both fields to parse; unlike the reference, zero or negative values are
        // accepted.
        val valid = imp.value.toDoubleOrNull() != null && volt.value.toDoubleOrNull() != null
        AlertDialog(
            onDismissRequest = { editJar.value = null },
            confirmButton = { JarConfirm(jar, imp, volt, valid, editJar, onJar) },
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
                    Field("Impedance mOhm", imp.value, { imp.value = it }, numeric = true)
                    Field("Voltage V", volt.value, { volt.value = it }, numeric = true)
                }
            },
        )
    }

    if (editRef.value) {
        // This state leaves composition when the dialog closes, so each reopening starts from the
        // current saved reference rather than the last typed text.
        val ref = remember { mutableStateOf("%.2f".format(Locale.US, t.referenceImpedanceMilliOhm)) }
        // Unlike the jar dialog, save is enabled only for a number above zero.
        AlertDialog(
            onDismissRequest = { editRef.value = false },
            confirmButton = { ReferenceConfirm(ref, editRef, onReference) },
            dismissButton = { TextButton(onClick = { editRef.value = false }) { Text("Cancel") } },
            title = { Text("String ${t.label} reference impedance") },
            text = { Field("Reference mOhm", ref.value, { ref.value = it }, numeric = true) },
        )
    }

    // Dialogs are declared before the card, but they show as separate windows and do not take part
    // in the card's layout.
    Card(Modifier.fillMaxWidth()) {
        StringCardContent(t, s, suspectSet, showJars, thresholds, editJar, onRemove, editRef)
    }
}

// Colour of the dialog confirm buttons.
private val Accent = TcColors.Blue

// Saves the edited jar readings and closes the jar editor.
@Composable
private fun JarConfirm(
    jar: Int,
    imp: MutableState<String>,
    volt: MutableState<String>,
    ok: Boolean,
    editJar: MutableState<Int?>,
    onJarConfirm: (rowId: Int, impedance: Double, voltage: Double) -> Unit,
) {
    TextButton(
        onClick = {
            onJarConfirm(jar, imp.value.toDouble(), volt.value.toDouble())
            editJar.value = null
        },
        enabled = ok,
    ) {
        Text("confirm", color = Accent)
    }
}

// Saves the reference impedance; only enabled for a positive number.
@Composable
private fun ReferenceConfirm(
    ref: MutableState<String>,
    editRef: MutableState<Boolean>,
    onReferenceSave: (Double) -> Unit,
) {
    val parsed = ref.value.toDoubleOrNull() ?: 0.0
    TextButton(
        onClick = {
            onReferenceSave(ref.value.toDouble())
            editRef.value = false
        },
        enabled = parsed > 0,
    ) {
        Text("save", color = Accent)
    }
}

// Content of the string card: the summary lines, the worst-status line, the
// open-probe warning, the jar readouts and the action buttons.
@Composable
private fun ColumnScope.StringCardContent(
    t: StringTest, s: StringSummary,
    suspectSet: Set<Int>, showJars: MutableState<Boolean>,
    thresholds: ImpedanceThresholds,
    editJar: MutableState<Int?>, onRemove: () -> Unit, editRef: MutableState<Boolean>
) {
    // Shows the summary and status lines and the open-probe notice, with the jar grid only while
    // showJars is on; the action row is always shown.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Summary line
        Text(
            "String ${t.label}: ${t.jars.size} jars, reference " +
                String.format(Locale.US, "%.2f", t.referenceImpedanceMilliOhm) + " mOhm",
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            "Impedance ${String.format(Locale.US, "%.3f", s.minImpedance)} to " +
                "${String.format(Locale.US, "%.3f", s.maxImpedance)} " +
                "(avg ${String.format(Locale.US, "%.3f", s.avgImpedance)})   " +
                "Voltage ${String.format(Locale.US, "%.2f", s.minVoltage)} to " +
                "${String.format(Locale.US, "%.2f", s.maxVoltage)}",
            style = MaterialTheme.typography.bodySmall,
        )
        // REPLACE lists the replace jars and then any warning jars. For example, replace [3] with
        // warnings [5, 7] gives "Replace: jars 3; warning: 5, 7".
        val statusText = when (s.worstStatus) {
            JarStatus.OK -> "All jars within limits"
            JarStatus.WARNING -> "Warning: jars ${s.warningJars.joinToString()}"
            JarStatus.REPLACE -> "Replace: jars ${s.replaceJars.joinToString()}" +
                if (s.warningJars.isNotEmpty()) "; warning: ${s.warningJars.joinToString()}" else ""
        }
        val statusColor = when (s.worstStatus) {
            JarStatus.OK -> TcColors.Green
            JarStatus.WARNING -> TcColors.Amber
            JarStatus.REPLACE -> MaterialTheme.colorScheme.error
        }
        Text(statusText, color = statusColor, fontWeight = FontWeight.SemiBold)
        // The suspect set has no guaranteed order, so it is sorted before being listed.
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
            // Jars are laid out four per row, so 10 jars give rows of 4, 4 and 2. Spacers fill a
            // short last row so every button keeps a quarter of the width.
            t.jars.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { jar ->
                        val isSuspect = jar.jar in suspectSet
                        val js = thresholds.classify(jar.impedanceMilliOhm)
                        // A suspect reading takes priority and is always shown in the error
                        // colour; otherwise the colour follows the jar's threshold class.
                        val color = when {
                            isSuspect -> MaterialTheme.colorScheme.error
                            js == JarStatus.REPLACE -> MaterialTheme.colorScheme.error
                            js == JarStatus.WARNING -> TcColors.Amber
                            else -> MaterialTheme.colorScheme.onSurface
                        }
                        // Tapping a jar opens the edit dialog for that jar number.
                        OutlinedButton(
                            onClick = { editJar.value = jar.jar },
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                        ) {
                            Text(
                                text = "J${jar.jar} ${String.format(Locale.US, "%.3f", jar.impedanceMilliOhm)}\n${String.format(Locale.US, "%.2f", jar.voltage)}V",
                                color = color,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 2,
                            )
                        }
                    }
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only hides or shows the grid; no data changes.
            TextButton(onClick = { showJars.value = !showJars.value }) {
                Text(if (showJars.value) "Hide jars" else "Edit jars")
            }
            TextButton(onClick = { editRef.value = true }) { Text("Edit reference") }
            // Removal happens immediately on tap, with no confirmation step in this card.
            TextButton(onClick = onRemove) { Text("Remove") }
        }
    }
}
