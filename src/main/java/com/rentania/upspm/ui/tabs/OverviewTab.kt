/*
 * Renders one scrollable edit form for a single Visit, with an optional summary card of the
 * previous visit above it. Every edit goes through vm.update as a function from the current visit
 * to a copy with one value changed; nested values (site, unit, battery) are rebuilt by chained
 * copy calls down to the edited field. Contacts, header flags and network settings go through
 * small private helpers because they live in a list or in string maps. Engineer names are edited
 * by index with setAt.
 */
package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.InfoCard
import com.rentania.upspm.ui.PickField
import com.rentania.upspm.ui.QuickPicks
import com.rentania.upspm.ui.SectionTitle
import com.rentania.upspm.ui.TwoFields

/** Job header, visit memo, site and UPS details. */
@Composable
fun OverviewTab(vm: AppViewModel, v: Visit) {
    // The previous visit comes from the view model's state flow, so the card below appears and
    // disappears as that value changes between null and a visit.
    val previous by vm.previous.collectAsState()
    val site = v.site
    // getOrElse shows a blank Contact when the site has fewer entries; updateContacts always
    // writes back exactly these two, so after any contact edit the list has two entries.
    val c1 = site.contacts.getOrElse(0) { Contact() }
    val c2 = site.contacts.getOrElse(1) { Contact() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank action-required value from the earlier visit is shown as "-" so the line never
        // ends empty.
        previous?.let { p ->
            InfoCard(
                title = "Previous visit",
                lines = listOf(
                    "${ReportTokens.formatDate(p.startedAt)}  Job ${p.jobNumber}",
                    "Action required then: ${p.actionRequired.ifBlank { "-" }}",
                    "Strings tested: ${p.stringTests.size}",
                ),
            )
        }

        Text("Started ${ReportTokens.formatDate(v.startedAt)}")

        SectionTitle("Job")
        TwoFields {
            // In each field lambda, x is the visit held by the view model at update time and it is
            // the new text, so edits build on current state rather than on the v captured here.
            Field("Job number", v.jobNumber, { vm.update { x -> x.copy(jobNumber = it) } }, Modifier.weight(1f))
            Field("Contract", v.contractNumber, { vm.update { x -> x.copy(contractNumber = it) } }, Modifier.weight(1f))
        }
        Field("Job summary", v.jobSummary, { vm.update { x -> x.copy(jobSummary = it) } })
        // Picking a quick option replaces the whole job summary with that text instead of
        // appending to it.
        QuickPicks(
            listOf("Preventative Maintenance", "Emergency Service", "Battery Replacement", "Start-up"),
            { vm.update { x -> x.copy(jobSummary = it) } },
        )
        // Missing engineer slots show as blank; typing into Engineer 3 while only the lead is set
        // pads slot 1 with a blank through setAt.
        TwoFields {
            Field("Lead engineer", v.engineers.getOrElse(0) { "" },
                { s -> vm.update { x -> x.copy(engineers = x.engineers.setAt(0, s)) } }, Modifier.weight(1f))
            Field("Engineer 2", v.engineers.getOrElse(1) { "" },
                { s -> vm.update { x -> x.copy(engineers = x.engineers.setAt(1, s)) } }, Modifier.weight(1f))
            Field("Engineer 3", v.engineers.getOrElse(2) { "" },
                { s -> vm.update { x -> x.copy(engineers = x.engineers.setAt(2, s)) } }, Modifier.weight(1f))
        }
        TwoFields {
            Field("Manager", v.manager, { vm.update { x -> x.copy(manager = it) } }, Modifier.weight(1f))
            // The range is inclusive, giving 16 choices from "65 dB" to "80 dB".
            PickField("Decibel level", v.decibelLevel, (65..80).map { "$it dB" },
                { vm.update { x -> x.copy(decibelLevel = it) } }, Modifier.weight(1f), editable = true)
            Field("~ Runtime", v.estimatedRuntime, { vm.update { x -> x.copy(estimatedRuntime = it) } },
                Modifier.weight(1f))
        }
        // fillRuntime runs first, and its returned value is what gets shown as the message.
        OutlinedButton(onClick = { vm.showMessage(vm.fillRuntime()) }) { Text("Fill runtime") }
        Text(
            "Uses the UPS's own runtime when a display reading or Generex has it; otherwise estimates " +
                "from today's load and the jar amp-hours below.",
            style = MaterialTheme.typography.bodySmall,
        )
        Field("Previous action required", v.previousActionRequired,
            { vm.update { x -> x.copy(previousActionRequired = it) } })
        Field("Memo", v.memo, { vm.update { x -> x.copy(memo = it) } })

        SectionTitle("Header flags (Y / N)")
        TwoFields {
            // A flag absent from the map shows as blank; setFlag stores whatever is typed, so
            // these fields are not limited to Y or N.
            Field("One line", v.headerFlags["one_line"] ?: "",
                { setFlag(vm, "one_line", it) }, Modifier.weight(1f))
            Field("Bypass", v.headerFlags["bypass"] ?: "",
                { setFlag(vm, "bypass", it) }, Modifier.weight(1f))
            Field("TC stickers", v.headerFlags["stickers"] ?: "",
                { setFlag(vm, "stickers", it) }, Modifier.weight(1f))
            Field("Breakers", v.headerFlags["breakers"] ?: "",
                { setFlag(vm, "breakers", it) }, Modifier.weight(1f))
            PickField("Batt monitor", v.headerFlags["batt_monitor"] ?: "", listOf("Y", "N"),
                { setFlag(vm, "batt_monitor", it) }, Modifier.weight(1f), editable = true)
        }
        Text("Green-outlined fields are checked by hand on every visit (they print in the report's yellow cells).",
            style = MaterialTheme.typography.bodySmall)

        SectionTitle("Site")
        Field("Customer", site.customerName, { vm.update { x -> x.copy(site = x.site.copy(customerName = it)) } })
        Field("Address", site.address, { vm.update { x -> x.copy(site = x.site.copy(address = it)) } })
        TwoFields {
            // Weights 2:1:1 give City half the row width.
            Field("City", site.city, { vm.update { x -> x.copy(site = x.site.copy(city = it)) } }, Modifier.weight(2f))
            Field("State", site.state, { vm.update { x -> x.copy(site = x.site.copy(state = it)) } }, Modifier.weight(1f))
            Field("Zip", site.zip, { vm.update { x -> x.copy(site = x.site.copy(zip = it)) } }, Modifier.weight(1f))
        }
        TwoFields {
            // Contact 1 edits pass c2 unchanged, and Contact 2 edits pass c1 unchanged, so each
            // field rewrites both contacts.
            Field("Contact 1", c1.name, { updateContacts(vm, c1.copy(name = it), c2) }, Modifier.weight(1f))
            Field("Phone", c1.phone, { updateContacts(vm, c1.copy(phone = it), c2) }, Modifier.weight(1f))
            Field("Cell", c1.cell, { updateContacts(vm, c1.copy(cell = it), c2) }, Modifier.weight(1f))
        }
        Field("Email", c1.email, { updateContacts(vm, c1.copy(email = it), c2) })
        TwoFields {
            Field("Contact 2", c2.name, { updateContacts(vm, c1, c2.copy(name = it)) }, Modifier.weight(1f))
            Field("Phone", c2.phone, { updateContacts(vm, c1, c2.copy(phone = it)) }, Modifier.weight(1f))
            Field("Cell", c2.cell, { updateContacts(vm, c1, c2.copy(cell = it)) }, Modifier.weight(1f))
        }

        SectionTitle("UPS")
        TwoFields {
            Field("Nickname", v.unit.nickname, { vm.update { x -> x.copy(unit = x.unit.copy(nickname = it)) } }, Modifier.weight(1f))
            Field("Location", v.unit.locationInSite, { vm.update { x -> x.copy(unit = x.unit.copy(locationInSite = it)) } }, Modifier.weight(1f))
        }
        TwoFields {
            Field("Make", v.unit.make, { vm.update { x -> x.copy(unit = x.unit.copy(make = it)) } }, Modifier.weight(1f))
            Field("Series", v.unit.series, { vm.update { x -> x.copy(unit = x.unit.copy(series = it)) } }, Modifier.weight(1f))
            Field("Model", v.unit.model, { vm.update { x -> x.copy(unit = x.unit.copy(model = it)) } }, Modifier.weight(1f))
        }
        TwoFields {
            Field("Serial #", v.unit.serialNumber,
                { vm.update { x -> x.copy(unit = x.unit.copy(serialNumber = it)) } }, Modifier.weight(1f))
            Field("Mfg. date", v.unit.manufacturedOn,
                { vm.update { x -> x.copy(unit = x.unit.copy(manufacturedOn = it)) } }, Modifier.weight(1f))
            Field("Installed", v.unit.installedOn,
                { vm.update { x -> x.copy(unit = x.unit.copy(installedOn = it)) } }, Modifier.weight(1f))
        }
        TwoFields {
            Field("Battery model", v.unit.battery.model,
                { vm.update { x -> x.copy(unit = x.unit.copy(battery = x.unit.battery.copy(model = it))) } },
                Modifier.weight(2f))
            Field("Batt date", v.unit.battery.dateCode,
                { vm.update { x -> x.copy(unit = x.unit.copy(battery = x.unit.battery.copy(dateCode = it))) } },
                Modifier.weight(1f))
            // Zero shows as an empty field, and blank or non-numeric input is stored as 0, so
            // clearing the field and typing "abc" both give 0.
            Field("Tot qty", v.unit.battery.totalQuantity.takeIf { it > 0 }?.toString() ?: "",
                { vm.update { x -> x.copy(unit = x.unit.copy(battery = x.unit.battery.copy(totalQuantity = it.toIntOrNull() ?: 0))) } },
                Modifier.weight(1f), numeric = true)
        }
        TwoFields {
            // Amp-hours is nullable: input that does not parse, including an empty field, is
            // stored as null and shown empty again.
            Field("Jar amp-hours (20 h rate)", v.unit.battery.ampHours?.toString() ?: "",
                { vm.update { x -> x.copy(unit = x.unit.copy(battery = x.unit.battery.copy(ampHours = it.toDoubleOrNull()))) } },
                Modifier.weight(1f), numeric = true)
            // Volts is always shown, so 0 appears as "0.0"; input that does not parse, including a
            // cleared field, is stored as 12.0, e.g. deleting the text makes the field read
            // "12.0".
            Field("Jar volts", v.unit.battery.nominalVolts.toString(),
                { vm.update { x -> x.copy(unit = x.unit.copy(battery = x.unit.battery.copy(nominalVolts = it.toDoubleOrNull() ?: 12.0))) } },
                Modifier.weight(1f), numeric = true)
            // Same rule as total quantity: 0 displays empty and unparseable input stores 0.
            Field("Strings", v.unit.battery.strings.takeIf { it > 0 }?.toString() ?: "",
                { vm.update { x -> x.copy(unit = x.unit.copy(battery = x.unit.battery.copy(strings = it.toIntOrNull() ?: 0))) } },
                Modifier.weight(1f), numeric = true)
        }
        TwoFields {
            Field("Air filter size", v.unit.airFilterSize,
                { vm.update { x -> x.copy(unit = x.unit.copy(airFilterSize = it)) } }, Modifier.weight(2f))
            // Same rule again: an empty field and 0 are stored alike.
            Field("Qty", v.unit.airFilterQuantity.takeIf { it > 0 }?.toString() ?: "",
                { vm.update { x -> x.copy(unit = x.unit.copy(airFilterQuantity = it.toIntOrNull() ?: 0)) } },
                Modifier.weight(1f), numeric = true)
        }
        Field("UPS notes", v.unit.notes, { vm.update { x -> x.copy(unit = x.unit.copy(notes = it)) } })

        SectionTitle("Network monitoring (Generex / remote eye)")
        TwoFields {
            // Network values live in a string map keyed by fixed names; a missing key shows as
            // blank.
            Field("Generex SN", v.unit.network["generex_sn"] ?: "",
                { updateNetwork(vm, "generex_sn", it) }, Modifier.weight(1f))
            Field("Generex IP", v.unit.network["generex_ip"] ?: "",
                { updateNetwork(vm, "generex_ip", it) }, Modifier.weight(1f))
        }
        TwoFields {
            Field("Gen gateway", v.unit.network["generex_gateway"] ?: "",
                { updateNetwork(vm, "generex_gateway", it) }, Modifier.weight(1f))
            Field("Gen subnet", v.unit.network["generex_subnet"] ?: "",
                { updateNetwork(vm, "generex_subnet", it) }, Modifier.weight(1f))
        }
        TwoFields {
            Field("RMTI IP", v.unit.network["rmti_ip"] ?: "",
                { updateNetwork(vm, "rmti_ip", it) }, Modifier.weight(1f))
            Field("RMTI MAC", v.unit.network["rmti_mac"] ?: "",
                { updateNetwork(vm, "rmti_mac", it) }, Modifier.weight(1f))
        }
    }
}

/**
 * Replaces the contact list with exactly the two contacts given, built from the values read at
 * composition rather than from x.site.contacts.
 */
private fun updateContacts(vm: AppViewModel, c1: Contact, c2: Contact) {
    vm.update { x -> x.copy(site = x.site.copy(contacts = listOf(c1, c2))) }
}

/**
 * Map plus adds the key or replaces its value; a blank value stays in the map as an entry rather
 * than removing the key.
 */
private fun setFlag(vm: AppViewModel, key: String, value: String) {
    vm.update { x -> x.copy(headerFlags = x.headerFlags + (key to value)) }
}

private fun updateNetwork(vm: AppViewModel, key: String, value: String) {
    // Same map rule as setFlag, applied to the unit's network map inside nested copies of the
    // visit and unit.
    vm.update { x -> x.copy(unit = x.unit.copy(network = x.unit.network + (key to value))) }
}

/** Sets list[i], padding with blanks as needed, then drops trailing blank entries. */
private fun List<String>.setAt(i: Int, value: String): List<String> =
    toMutableList().also { l ->
        while (l.size <= i) l.add("")
        // Example: ["A"].setAt(2, "C") pads to ["A", "", ""] and then gives ["A", "", "C"].
        l[i] = value
        // Example: ["A", "B"].setAt(1, "") gives ["A"]; a blank in the middle stays, so ["A", "B",
        // "C"].setAt(1, "") gives ["A", "", "C"].
        while (l.isNotEmpty() && l.last().isBlank()) l.removeAt(l.lastIndex)
    }
