package com.rentania.upspm.ui.tabs

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.IbexLoad
import com.rentania.upspm.ui.UsbState

@Composable
fun BatteriesTab(vm: AppViewModel, v: Visit) {
    // Each collected flow recomposes this tab whenever it emits, so the list always reflects the
    // latest view-model state.
    val usb by vm.usb.collectAsState()
    val load by vm.ibex.collectAsState()
    val changes by vm.changes.collectAsState()
    val prev by vm.previous.collectAsState()

    // ── Pick Ibex file via system file picker ──
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // A null uri means the picker was dismissed without a choice, so nothing is imported.
            vm.importIbexFile(uri)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── Ibex file import button ──
        item {
            OutlinedButton(
                onClick = {
                    importLauncher.launch(arrayOf("*/*"))
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.FolderOpen, null)
                Spacer(Modifier.width(8.dp))
                // Once an import has set load.file, the button shows that file name instead of the
                // import prompt.
                Text(
                    if (load.file != null) "أدباكس: ${load.file}"
                    else "استيراد ملف أدباكس"
                )
            }
        }

        // ── Ibex load results ──
        load.result?.let { r ->
            item {
                // This when is used as an expression, so it must cover every status; a new status
                // needs its own colours and title here.
                val (bg, fg, title) = when (r.status) {
                    Validator.Status.PASS -> Triple(
                        Color(0xFFD1FAE5), Color(0xFF065F46),
                        "✅ الحمل متطابق مع بيانات القراءات",
                    )
                    Validator.Status.WARN -> Triple(
                        Color(0xFFFFF7ED), Color(0xFF92400E),
                        "⚠️ تحذير مراجعة — يتطلب فحصاً يدوياً",
                    )
                    Validator.Status.FAIL -> Triple(
                        Color(0xFFFEE2E2), Color(0xFF991B1B),
                        "🚫 فشل منطقي — مرفوض",
                    )
                }
                Card(
                    colors = CardDefaults.cardColors(containerColor = bg),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            title, fontWeight = FontWeight.Bold,
                            color = fg)
                        Spacer(Modifier.height(6.dp))
                        // Errors and warnings are both listed whatever the status, errors first.
                        r.errors.forEach {
                            Text("❌ $it",
                                color = Color(0xFF991B1B),
                                fontSize = 12.sp)
                        }
                        r.warnings.forEach {
                            Text("⚠️ $it",
                                color = Color(0xFF92400E),
                                fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        // ── Save load to visit ──
        if (load.usbPct != null && load.ibexPct != null) {
            item {
                // The click handler reads load again when tapped rather than when composed, so it
                // returns early if either percentage has gone null since the button was shown.
                Button(
                    onClick = {
                        val pre = load.usbPct ?: return@Button
                        val post = load.ibexPct ?: return@Button
                        vm.saveIbexLoad(pre, post)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Default.Save, null)
                    Spacer(Modifier.width(8.dp))
                    Text("حفظ قراءات الحمل إلى الزيارة")
                }
            }
        }

        // ── Next visit comparison warning ──
        if (prev != null) {
            item {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFFFF7ED),
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        "⚠️ زيارة سابقة متاحة — راجع تغييرات البطاريات",
                        color = Color(0xFF92400E),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            // Change rows appear only while a previous visit exists, even if changes is non-empty.
            if (changes.isNotEmpty()) {
                // No item key is given, so rows are identified by their position in changes.
                items(changes) { ch ->
                    ChangeRow(ch, onToggle = { reason ->
                        vm.toggleChangeReason(ch.id, reason)
                    })
                }
            }
        }

    }
}

@Composable
private fun ChangeRow(
    ch: com.rentania.upspm.core.visit.Change,
    onToggle: (com.rentania.upspm.core.visit.ChangeReason) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp)) {
            Text(
                ch.label, fontWeight = FontWeight.Bold,
            )
            // A missing old or new value is shown as "—" instead of "null".
            Text(
                "قديم: ${ch.previous ?: "—"}  |  جديد: ${ch.current ?: "—"}",
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(4.dp))
        }
    }
}
