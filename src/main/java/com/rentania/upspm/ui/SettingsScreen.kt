/*
 * Shows an editable settings form and app-update controls, all driven by the AppViewModel passed
 * in. Each field is copied once from vm.settings into local Compose state and edited there. All
 * the fields go back in a single vm.saveSettings call when Save is pressed, after which the screen
 * navigates home. The AI status line and the update text come from view-model flows through
 * collectAsState, so they redraw whenever those flows emit. The back arrow calls only goHome, so
 * edits made without pressing Save are dropped.
 */
package com.rentania.upspm.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.rentania.upspm.TcColors

@Composable
fun SettingsScreen(vm: AppViewModel) {
    val s = vm.settings
    val ai by vm.ai.collectAsState()
    // remember has no key, so each field keeps its first value for as long as this screen stays in
    // composition. A later change to vm.settings, such as a key fetched by Sync, does not appear
    // here until the screen is composed anew.
    var key by remember { mutableStateOf(s.openRouterKey) }
    var enabled by remember { mutableStateOf(s.aiEnabled) }
    var textModel by remember { mutableStateOf(s.textModel) }
    var visionModel by remember { mutableStateOf(s.visionModel) }
    var tech by remember { mutableStateOf(s.technicianName) }
    var serverUrl by remember { mutableStateOf(s.serverUrl) }
    var serverToken by remember { mutableStateOf(s.serverToken) }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Settings") }, navigationIcon = {
            IconButton(onClick = vm::goHome) { Icon(Icons.Default.ArrowBack, null) }
        })
    }) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Typing changes only the local tech value; vm sees it only when Save passes it on.
            Field("Technician name (pre-fills Lead engineer)", tech, { tech = it })

            SectionTitle("Tech Connect server")
            Text(
                "Sync downloads every unit and its last visit so QR scans and pre-fill work offline; " +
                    "Upload sends a finished visit to the office.",
                style = MaterialTheme.typography.bodySmall,
            )
            Field("Server address", serverUrl, { serverUrl = it })
            // PasswordVisualTransformation only masks what is drawn, so serverToken still holds
            // the plain text that Save passes on.
            OutlinedTextField(
                serverToken, { serverToken = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("Server token") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )

            SectionTitle("AI (OpenRouter)")
            Text(
                "Used for two things: reading numbers off display photos, and rewriting the " +
                    "data-driven service notes in the report's style. Both wait in a queue while " +
                    "the tablet is offline and every result is shown for you to accept. The key is " +
                    "fetched from the Tech Connect server on the first Sync, so it only needs " +
                    "typing here if there is no server.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Switch(enabled, { enabled = it })
                Text("Use AI when online")
            }
            OutlinedTextField(
                key, { key = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text("OpenRouter API key") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            Field("Text model", textModel, { textModel = it })
            Field("Vision model (photos)", visionModel, { visionModel = it })

            // Built from the current ai snapshot. With online true, ready false, pending 2 and a
            // blank lastError, this reads "Status: online, no key, 2 queued". The last-error part
            // is added only when lastError has non-blank text.
            Text(
                "Status: ${if (ai.online) "online" else "offline"}, " +
                    "${if (ai.ready) "key set" else "no key"}, " +
                    "${ai.pending} queued" +
                    (if (ai.lastError.isNotBlank()) ", last error: ${ai.lastError}" else ""),
                style = MaterialTheme.typography.bodySmall,
            )

            // The seven local values go to saveSettings by position, so any change to that
            // method's parameter order must be matched here. goHome runs only after the
            // saveSettings call has returned.
            GlowButton(onClick = {
                vm.saveSettings(key, enabled, textModel, visionModel, tech, serverUrl, serverToken)
                vm.goHome()
            }) { Text("Save") }

            SectionTitle("App version")
            Text("This phone: 2026.09.09-0ed5694 (build 72)")
            val updateStatus by vm.updateStatus.collectAsState()
            val updateAvailable by vm.updateAvailable.collectAsState()
            // A blank status hides the line entirely; otherwise the text turns amber while
            // updateAvailable is true.
            if (updateStatus.isNotBlank()) {
                Text(
                    updateStatus,
                    color = if (updateAvailable) TcColors.Amber else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The context is read here during composition because a CompositionLocal can't be read
            // inside the onClick lambda.
            val context = LocalContext.current
            // Whatever updateAvailable holds, the download button opens the same vm.apkUrl; only
            // its label switches between "Download update" and "Download app".
            Row(verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { vm.checkForUpdate() }) { Text("Check for updates") }
                // Opening the link hands the download to the browser.
                GlowButton(onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(vm.apkUrl)),
                    )
                }) { Text(if (updateAvailable) "Download update" else "Download app") }
            }
            Text(
                "The download opens in the browser. Open the file when it finishes and allow " +
                    "the install; visits and settings stay.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
