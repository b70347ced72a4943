/*
 * Lets a user choose, import or set up the UPS unit that a new visit is for. PickUnitScreen lists
 * the records from vm.units and offers three routes: open an office report file through
 * vm.importReportAndStart, ask for an empty editor with vm.editUnit(null), or tap a saved record
 * to start a visit. Its edit icon opens the editor on that record instead. EditUnitScreen keeps a
 * Site and an UpsUnit in local Compose state, seeded from the record or from blank defaults. It
 * replaces them with a copy on each keystroke, and only the save button hands both to
 * vm.saveUnitAndStartVisit, so backing out leaves nothing written.
 */
package com.rentania.upspm.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.data.VisitRepository
import com.rentania.upspm.core.report.ReportTokens

// ----- Pick a unit ------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickUnitScreen(vm: AppViewModel, snackbar: SnackbarHostState) {
    // Collecting the units flow as state makes the list recompose whenever the view model
    // publishes a new set of records.
    val units by vm.units.collectAsState()
    // The OpenDocument launcher delivers a null uri when the user leaves the file picker without
    // choosing, so only an actual choice starts an import.
    val importReport = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importReportAndStart(uri)
    }

    // The snackbar state comes from the caller, so messages shown through it appear over this
    // screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Choose UPS unit") },
                navigationIcon = {
                    IconButton(onClick = vm::back) { Icon(Icons.Default.ArrowBack, "Back") }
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
                // An office report fills in the site and unit setup.
                GlowButton(
                    onClick = { importReport.launch(arrayOf("*/*")) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Start from an office report") }
                Text(
                    "The office's report file for this unit fills in the " +
                        "customer, site and UPS. If it holds an earlier visit's " +
                        "measurements, those become the previous visit.",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                // EditUnitScreen, given a null record, starts from a blank site with two empty
                // contacts and a fresh unit id, and titles itself "New UPS unit".
                OutlinedButton(
                    onClick = { vm.editUnit(null) },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) { Text("Or set up a unit by hand") }
                Text(
                    "Or pick a unit this tablet has visited before.",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Rows are keyed by unit id, so each row keeps its identity when the list changes, and
            // two records must never share an id, because lazy list keys have to be unique.
            items(units, key = { it.unit.id }) { rec ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The new visit takes this record's site and unit.
                            vm.startVisitFor(rec)
                        },
                    color = Glass.Surface2,
                    shape = MaterialTheme.shapes.small,
                ) {
                    // The text column takes all width left over by its weight, which keeps the
                    // edit icon pinned at the row's end.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.padding(14.dp).weight(1f)) {
                            // pickerLabel joins only the non-blank parts, so a unit with nickname
                            // "Tosh160" and a blank serial reads "Tosh160 · make series model",
                            // and a unit with every part blank shows its id.
                            Text(rec.unit.pickerLabel(), fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface)
                            // Blank parts are filtered out before joining, so customer "North
                            // Plant" with a blank city shows just "North Plant" with no stray
                            // separator.
                            Text(
                                listOf(rec.site.customerName, rec.site.city)
                                    .filter { it.isNotBlank() }.joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // A unit never visited has a blank lastVisitAt, and then no "Last visit"
                            // line appears.
                            if (rec.lastVisitAt.isNotBlank()) {
                                Text(
                                    "Last visit ${ReportTokens.formatDate(rec.lastVisitAt)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                        // The icon button handles its own click, so tapping it opens the editor
                        // for this record rather than starting a visit through the surrounding
                        // clickable surface.
                        IconButton(onClick = { vm.editUnit(rec) }) { Icon(Icons.Default.Edit, "Edit unit") }
                    }
                }
            }
        }
    }
}

// ----- Edit / create a unit ---------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditUnitScreen(vm: AppViewModel, record: UnitRecord?) {
    // remember has no keys, so site is seeded once when the screen enters composition, and a
    // different record passed in later does not replace what is already being edited.
    var site by remember {
        mutableStateOf(record?.site ?: Site(contacts = listOf(Contact(), Contact())))
    }
    var unit by remember {
        // A new unit's id is generated inside remember, so it stays the same across recompositions
        // and is the id saved with the unit.
        mutableStateOf(record?.unit ?: UpsUnit(id = VisitRepository.newUnitId()))
    }

    // c1 and c2 are read from the current site on every recomposition; getOrNull fills in an empty
    // Contact when a loaded record has fewer than two contacts.
    val c1 = site.contacts.getOrNull(0) ?: Contact()
    val c2 = site.contacts.getOrNull(1) ?: Contact()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (record == null) "New UPS unit" else "Edit UPS unit") },
                navigationIcon = { IconButton(onClick = vm::back) { Icon(Icons.Default.ArrowBack, "Back") } },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.padding(pad).fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each field's change handler replaces the whole site with a copy, and assigning the
            // new value is what triggers recomposition with the typed text.
            SectionTitle("Site")
            Field("Customer", site.customerName, { site = site.copy(customerName = it) })
            Field("Address", site.address, { site = site.copy(address = it) })
            TwoFields {
                Field("City", site.city, { site = site.copy(city = it) }, Modifier.weight(2f))
                Field("State", site.state, { site = site.copy(state = it) }, Modifier.weight(1f))
                Field("Zip", site.zip, { site = site.copy(zip = it) }, Modifier.weight(1f))
            }

            SectionTitle("Contact 1")
            TwoFields {
                // Contact edits rebuild the list as exactly [c1, c2], so the first such edit pads
                // a shorter list to two, and any third contact in a loaded record is not kept
                // after that edit.
                Field("Name", c1.name, { site = site.copy(contacts = listOf(c1.copy(name = it), c2)) }, Modifier.weight(1f))
                Field("Email", c1.email, { site = site.copy(contacts = listOf(c1.copy(email = it), c2)) }, Modifier.weight(1f))
            }
            TwoFields {
                Field("Phone", c1.phone, { site = site.copy(contacts = listOf(c1.copy(phone = it), c2)) }, Modifier.weight(1f))
                Field("Cell", c1.cell, { site = site.copy(contacts = listOf(c1.copy(cell = it), c2)) }, Modifier.weight(1f))
            }
            // Contact 2 has no Email field, and c2.copy carries over whatever email it already
            // holds.
            SectionTitle("Contact 2")
            TwoFields {
                Field("Name", c2.name, { site = site.copy(contacts = listOf(c1, c2.copy(name = it))) }, Modifier.weight(1f))
                Field("Phone", c2.phone, { site = site.copy(contacts = listOf(c1, c2.copy(phone = it))) }, Modifier.weight(1f))
                Field("Cell", c2.cell, { site = site.copy(contacts = listOf(c1, c2.copy(cell = it))) }, Modifier.weight(1f))
            }

            SectionTitle("UPS")
            TwoFields {
                // The UPS section writes into unit through copy in the same way that the site
                // fields write into site.
                Field("Nickname (e.g. Tosh160)", unit.nickname, { unit = unit.copy(nickname = it) }, Modifier.weight(1f))
                Field("Location in site", unit.locationInSite, { unit = unit.copy(locationInSite = it) }, Modifier.weight(1f))
            }
            TwoFields {
                Field("Make", unit.make, { unit = unit.copy(make = it) }, Modifier.weight(1f))
                Field("Series", unit.series, { unit = unit.copy(series = it) }, Modifier.weight(1f))
            }
            TwoFields {
                Field("Model", unit.model, { unit = unit.copy(model = it) }, Modifier.weight(1f))
                Field("Serial #", unit.serialNumber, { unit = unit.copy(serialNumber = it) }, Modifier.weight(1f))
            }
            TwoFields {
                // Text that doesn't parse stores null and shows as an empty field.
                Field("kVA", unit.kva?.toString() ?: "", {
                    // The field shows kva.toString() of the stored Double, so typing "160" stores
                    // 160.0 and the field then reads "160.0".
                    unit = unit.copy(kva = it.toDoubleOrNull())
                }, Modifier.weight(1f), number = true)
                // kW follows the same parse and display path as kVA, so text that doesn't parse
                // stores null here too.
                Field("kW", unit.kw?.toString() ?: "", {
                    unit = unit.copy(kw = it.toDoubleOrNull())
                }, Modifier.weight(1f), number = true)
                // Voltages are kept as free text and are never parsed, so values like "480/277"
                // stay as typed.
                Field("Input V", unit.inputVoltage, { unit = unit.copy(inputVoltage = it) }, Modifier.weight(1f))
                Field("Output V", unit.outputVoltage, { unit = unit.copy(outputVoltage = it) }, Modifier.weight(1f))
            }
            Field("Configuration (e.g. 3PH 480V IN/OUT / 192A / 0.99PF)",
                unit.configuration, { unit = unit.copy(configuration = it) })
            TwoFields {
                Field("Mfg. date", unit.manufacturedOn, {
                    unit = unit.copy(manufacturedOn = it)
                }, Modifier.weight(1f), placeholder = "11/2019")
                Field("Installed", unit.installedOn, {
                    unit = unit.copy(installedOn = it)
                }, Modifier.weight(1f), placeholder = "12/2021")
            }
            TwoFields {
                Field("Air filter size", unit.airFilterSize, {
                    unit = unit.copy(airFilterSize = it)
                }, Modifier.weight(2f), placeholder = "24x30x1")
                // A quantity of 0 shows as an empty field, and empty or non-numeric text stores 0,
                // so blank and zero mean the same thing here.
                Field("Filter qty", if (unit.airFilterQuantity > 0) unit.airFilterQuantity.toString() else "",
                    { unit = unit.copy(airFilterQuantity = it.toIntOrNull() ?: 0) }, Modifier.weight(1f), number = true)
            }

            // The picker shows the title of the stored layout key and writes back the key the user
            // chooses.
            LayoutPicker(unit.parameterLayout) { unit = unit.copy(parameterLayout = it) }
            Field("UPS notes", unit.notes, {
                unit = unit.copy(notes = it)
            }, placeholder = "2 strings of 40 batts each")

            SectionTitle("Batteries")
            // b is the battery as of this composition and is used only to show the current values.
            val b = unit.battery
            // setBatt reads unit.battery when it is called rather than when it is declared, so
            // each edit builds on the latest battery and not on the older copy in b.
            fun setBatt(f: (BatterySystem) -> BatterySystem) { unit = unit.copy(battery = f(unit.battery)) }
            TwoFields {
                Field("Battery make", b.make, { setBatt { x -> x.copy(make = it) } }, Modifier.weight(1f))
                Field("Battery model", b.model, {
                    setBatt { x -> x.copy(model = it) }
                }, Modifier.weight(1f), placeholder = "DataSafe 12HX505-FR")
            }
            TwoFields {
                // Strings, jars per string and total quantity are stored separately; total
                // quantity is never computed from strings times jars, and each shows blank while
                // it is 0.
                Field("Strings", b.strings.takeIf { it > 0 }?.toString() ?: "", {
                    setBatt { x -> x.copy(strings = it.toIntOrNull() ?: 0) }
                }, Modifier.weight(1f), number = true)
                Field("Jars per string", b.jarsPerString.takeIf { it > 0 }?.toString() ?: "", {
                    setBatt { x -> x.copy(jarsPerString = it.toIntOrNull() ?: 0) }
                }, Modifier.weight(1f), number = true)
                Field("Total qty", b.totalQuantity.takeIf { it > 0 }?.toString() ?: "", {
                    setBatt { x -> x.copy(totalQuantity = it.toIntOrNull() ?: 0) }
                }, Modifier.weight(1f), number = true)
            }
            TwoFields {
                Field("Battery date code", b.dateCode, {
                    setBatt { x -> x.copy(dateCode = it) }
                }, Modifier.weight(1f), placeholder = "05/2022")
                Field("Battery installed", b.installedOn, {
                    setBatt { x -> x.copy(installedOn = it) }
                }, Modifier.weight(1f), placeholder = "2022")
            }
            // The field keeps the text as typed, so "2.8," stays while the next value is typed.
            var references by remember { mutableStateOf(b.referenceImpedanceMilliOhm.joinToString(", ")) }
            // The text is seeded once from the stored list, so [2.8, 3.0] first appears as "2.8,
            // 3.0", and after that the field shows exactly what was typed.
            Field(
                "Reference impedance per string, mOhm (comma separated)",
                references,
                {
                    // Each comma-separated piece is trimmed and parsed, and pieces that aren't
                    // numbers are dropped. For example "2.8, x, 3" stores [2.8, 3.0].
                    references = it
                    // Clearing the field stores an empty list, because the single empty piece left
                    // by split doesn't parse as a number.
                    setBatt { x -> x.copy(referenceImpedanceMilliOhm =
                        it.split(',').mapNotNull { s -> s.trim().toDoubleOrNull() }) }
                },
                placeholder = "2.8, 2.8",
            )

            // The button is enabled only while the customer name is non-blank; every other field
            // may be left empty, and the current unit and site are passed as they stand.
            Button(
                onClick = { vm.saveUnitAndStartVisit(unit, site) },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                enabled = site.customerName.isNotBlank(),
            ) { Text("Save and start visit") }
        }
    }
}

/**
 * A read-only text field anchors a dropdown listing every key in ParameterLayouts.keys; picking an
 * entry reports its key through onChange and closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LayoutPicker(value: String, onChange: (String) -> Unit) {
    // Whether the menu is open lives only in this picker and starts closed each time the picker
    // enters composition.
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }) {
        // The field ignores typing and shows the layout's title rather than its key; the
        // PrimaryNotEditable anchor makes a tap on it toggle the menu through onExpandedChange.
        OutlinedTextField(
            value = ParameterLayouts.title(value),
            onValueChange = {}, readOnly = true,
            label = { Text("Service parameter layout") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
        )
        // Dismissing the menu closes it without calling onChange, so the stored layout stays as it
        // was.
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            ParameterLayouts.keys.forEach { key ->
                DropdownMenuItem(
                    text = { Text(ParameterLayouts.title(key)) },
                    onClick = { onChange(key); open = false },
                )
            }
        }
    }
}

/** The unit as the picker lists it: nickname, make series model and serial, else its id. */
private fun UpsUnit.pickerLabel(): String =
    listOf(nickname, "$make $series $model".trim(), serialNumber).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { id }
