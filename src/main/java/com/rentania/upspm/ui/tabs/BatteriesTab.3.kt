package com.rentania.upspm.ui.tabs

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.UsbState
import com.rentania.upspm.ui.GlowButton

@Composable
fun BatteriesTab(vm: AppViewModel) {
    val usb by vm.usbState.collectAsState()

    // The launcher is registered on every composition, as launch requires, even when the file
    // button is never pressed. A null uri means the picker was dismissed, so nothing is imported.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) vm.importBatteryReportFromUri(uri) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon is decorative because the title beside it already names the
                    // section.
                    Icon(Icons.Filled.Usb, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("IBEX-Pro over USB", style = MaterialTheme.typography.titleMedium)
                }
                // Binding usb to a local lets the is-branches smart-cast; the delegated property
                // itself cannot be smart-cast.
                when (val state = usb) {
                    UsbState.NoTester -> {
                        Text("No tester detected. Plug the IBEX-Pro's USB cable into the tablet (USB-C adapter).")
                    }
                    is UsbState.TesterFound -> {
                        Text("Detected: ${state.description}")
                        GlowButton(vm::startUsbBatteryImport) { Text("Scan for reports") }
                    }
                    UsbState.WaitingForTransfer -> {
                        Text("Ready. On the IBEX-Pro, select  Data Transfer  now.", fontWeight = FontWeight.SemiBold)
                        // No progress value is given, so the bar stays indeterminate until
                        // Receiving reports byte counts.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        OutlinedButton(vm::resetUsbState) { Text("Cancel") }
                    }
                    is UsbState.Receiving -> {
                        Text("Receiving ${state.received} of ${state.total} bytes")
                        // The fraction is received over total, e.g. 512 of 2048 bytes gives 0.25.
                        LinearProgressIndicator(
                            progress = { state.received.toFloat() / state.total },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    is UsbState.Error -> {
                        Text(state.message, color = MaterialTheme.colorScheme.error)
                        GlowButton(vm::startUsbBatteryImport) { Text("Retry") }
                    }
                }
                OutlinedButton(
                    onClick = { picker.launch(arrayOf("*/*")) },
                    content = { Text("Pick a battery Data Transfer file (CSV / JSON)") }
                )
            }
        }
    }
}
