package com.rentania.upspm.ui.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.GenerexState
import com.rentania.upspm.ui.GlowButton

// Draws the Generex CS141 network-card panel: its title, IP field, action buttons,
// and the status, battery and BACS readings. Click handlers declared elsewhere in this file:
//   private fun generexGlowClick(vm: AppViewModel, host: MutableState<String>)
//   private fun generexOutlinedClick1(vm: AppViewModel, host: MutableState<String>)
//   private fun generexOutlinedClick2(vm: AppViewModel, host: MutableState<String>)
@Composable
private fun GenerexCard(vm: AppViewModel, v: Visit) {
    val genState by vm.generex.collectAsState()
    // Prefill with the card IP stored on the unit, else empty; reset when the visit changes.
    val host = remember(v.id) {
        // A stored value that is missing or null gives an empty field, but a non-null value that
        // is not a String makes this cast throw.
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

            Field(
                "Card IP address",
                host.value,
                onChange = { host.value = it },
                placeholder = "e.g. 10.6.68.247",
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Disabled while a pull is running so a second read cannot start on top of it. The
                // other two buttons depend only on a non-blank host and stay usable during a pull.
                GlowButton(
                    { generexGlowClick(vm, host) },
                    enabled = genState !is GenerexState.Working,
                ) { Text("Pull from Generex card") }
                OutlinedButton(
                    { generexOutlinedClick1(vm, host) },
                    enabled = host.value.isNotBlank(),
                ) { Text("Save in visit notes") }
                OutlinedButton(
                    { generexOutlinedClick2(vm, host) },
                    enabled = host.value.isNotBlank(),
                ) { Text("Open card web UI") }
            }

            // Binding genState to a local lets each branch smart-cast it, since a delegated
            // property cannot be smart-cast.
            when (val s = genState) {
                // Before any pull, no status is drawn.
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
                    val snap = s.snapshot
                    Text(
                        "Read OK. ${s.appliedParameters} readings filled. Status: ${snap.statusText}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The whole battery line is skipped without a voltage. A missing capacity or
                    // autonomy shows as "-" instead.
                    snap.batteryVoltage?.let {
                        Text("Battery ${it}V, capacity ${snap.batteryCapacityPercent ?: "-"}%, " +
                            "autonomy ${snap.autonomyMinutes ?: "-"} min",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    if (snap.activeAlarms.isNotEmpty()) {
                        Text("Alarms: ${snap.activeAlarms.joinToString()}",
                            color = MaterialTheme.colorScheme.error)
                    }
                    // Text returns Unit, so let never yields null here and the fallback line
                    // appears only when the snapshot has no BACS data.
                    snap.bacs?.let {
                        // Only modules with a reading are counted, so this can be lower than the
                        // number of modules listed.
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
