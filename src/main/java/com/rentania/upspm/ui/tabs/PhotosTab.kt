/*
 * Renders a visit's photo tab. It shows a grid of kind tiles, each starting a camera capture. An
 * import flow asks for a kind and then opens a multi-select document picker. Below these, a card
 * lists each existing photo. Capture and import keep the chosen kind across the activity round
 * trip in remembered state (pending, importKind), which the result callback reads and then clears,
 * so that state must be set before launching. Each card loads its thumbnail on the IO dispatcher,
 * edits its photo through AppViewModel.updatePhoto with copy-based updates, and shows the photo's
 * AI-reading status from the ViewModel's aiJobs flow.
 */
package com.rentania.upspm.ui.tabs

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.Monitor
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Thermostat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.ui.AppViewModel
import com.rentania.upspm.ui.GlowButton
import com.rentania.upspm.ui.Field
import com.rentania.upspm.ui.Pill
import com.rentania.upspm.ui.TcCard
import com.rentania.upspm.util.Images
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ordered kind/label pairs. The order sets both the tile grid (rows of three) and the list in the
 * import dialog. PhotoCard also looks up a photo's label here with first, which throws for a kind
 * not listed.
 */
private val KINDS = listOf(
    PhotoKind.DISPLAY to "Display",
    PhotoKind.NAMEPLATE to "Nameplate",
    PhotoKind.BATTERY_CABINET to "Battery cabinet",
    PhotoKind.ISSUE to "Issue",
    PhotoKind.INFRARED to "Infrared",
    PhotoKind.OTHER to "Other",
)

/**
 * Icon per kind. PhotoTile reads it with getValue, so every kind in KINDS needs an entry here or
 * that tile throws NoSuchElementException.
 */
private val KIND_ICONS = mapOf(
    PhotoKind.DISPLAY to Icons.Outlined.Monitor,
    PhotoKind.NAMEPLATE to Icons.Outlined.Badge,
    PhotoKind.BATTERY_CABINET to Icons.Outlined.BatteryChargingFull,
    PhotoKind.ISSUE to Icons.Outlined.ReportProblem,
    PhotoKind.INFRARED to Icons.Outlined.Thermostat,
    PhotoKind.OTHER to Icons.Outlined.PhotoCamera,
)

/**
 * Short hint shown under each tile label and after each import choice. A blank hint, such as
 * OTHER's, is dropped in both places rather than shown as empty text.
 */
private val KIND_HINTS = mapOf(
    PhotoKind.DISPLAY to "read by AI",
    PhotoKind.NAMEPLATE to "unit label",
    PhotoKind.BATTERY_CABINET to "open cabinet",
    PhotoKind.ISSUE to "anything found",
    PhotoKind.INFRARED to "camera or import",
    PhotoKind.OTHER to "",
)

/**
 * One tappable tile. When count is above zero, it glows blue, tints its icon blue and shows the
 * count in a solid pill at the top-right, so two Issue photos give a blue Issue tile with a "2"
 * badge. At zero it has no glow and a plain icon.
 */
@Composable
private fun PhotoTile(kind: PhotoKind, name: String, count: Int, modifier: Modifier, onClick: () -> Unit) {
    val blue = TcColors.Blue
    TcCard(modifier.height(96.dp), glow = if (count > 0) blue else null, onClick = onClick) {
        Box(Modifier.fillMaxSize().padding(10.dp)) {
            Column(Modifier.align(Alignment.CenterStart), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(KIND_ICONS.getValue(kind), null, tint = if (count > 0) blue else MaterialTheme.colorScheme.onSurfaceVariant)
                Text(name, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                KIND_HINTS[kind]?.takeIf { it.isNotBlank() }?.let {
                    Text(it, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
            }
            if (count > 0) Box(Modifier.align(Alignment.TopEnd)) { Pill(count.toString(), blue, solid = true) }
        }
    }
}

@Composable
fun PhotosTab(vm: AppViewModel, v: Visit) {
    // Camera capture: the ViewModel prepares the photo and its URI; the result callback reports
    // whether the shot succeeded.
    var pending by remember { mutableStateOf<AppViewModel.PendingPhoto?>(null) }
    // Runs after the camera activity returns. It hands the photo prepared before launch, with ok
    // (false when the shot was cancelled), to photoTaken. It then clears pending so a later result
    // cannot reuse it.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        pending?.let { vm.photoTaken(it, ok) }
        pending = null
    }

    // Gallery import of photos taken earlier or on another device; multi-select.
    var importKind by remember { mutableStateOf<PhotoKind?>(null) }
    // The picker returns an empty list when cancelled, and that list is still passed to
    // importPhotos with the kind. importKind is cleared afterwards either way.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        importKind?.let { vm.importPhotos(it, uris) }
        importKind = null
    }
    // Importing asks what the pictures are first - several may be picked at once, and the kind
    // matters (Display photos are read for their values, like the camera does).
    var importPickKind by remember { mutableStateOf(false) }
    // There is no confirm button: tapping a kind both closes the dialog and opens the picker.
    if (importPickKind) AlertDialog(
        onDismissRequest = { importPickKind = false },
        confirmButton = {},
        dismissButton = { TextButton({ importPickKind = false }) { Text("Cancel") } },
        title = { Text("Import photos") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("What are they? You can pick several at once.", style = MaterialTheme.typography.bodySmall)
                KINDS.forEach { (kind, label) ->
                    val hint = KIND_HINTS[kind]?.takeIf { it.isNotBlank() }?.let { "  ·  $it" }.orEmpty()
                    TextButton({ importPickKind = false; importKind = kind; gallery.launch(arrayOf("image/*")) }) {
                        Text("$label$hint")
                    }
                }
            }
        },
    )

    // Only the header and the photo cards are lazy items. The tile grid, button and help text all
    // sit inside the first item.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text(
                "Tap a tile to take that photo. Display photos are read by the AI for the readings; the rest go in the report. Every photo is also saved to this phone's Gallery under Pictures › UPS PM › the visit, so it stays with you.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Tile grid: 6 tiles in 2 rows of 3. Tapping a tile launches the camera for that kind.
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // chunked(3) splits the six kinds into two rows of three. Another kind would start
                // a third row holding one tile.
                KINDS.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { (kind, label) ->
                            PhotoTile(kind, label, v.photos.count { it.kind == kind }, Modifier.weight(1f)) {
                                // When preparePhoto returns null, nothing is stored and the camera
                                // does not open. Otherwise pending is set first, so the callback
                                // can pair the result with this photo.
                                vm.preparePhoto(kind)?.let { prep ->
                                    pending = prep
                                    camera.launch(prep.uri)
                                }
                            }
                        }
                    }
                }
            }
            // The button only opens the kind dialog; the picker itself is launched from a choice
            // in that dialog.
            GlowButton({ importPickKind = true }, Modifier.padding(top = 8.dp)) { Text("  Import from gallery") }
            Text(
                "Pictures taken earlier, on another camera, or sent to you: pick the kind, then one or many images. They go into the report and the AI reads display photos the same way.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Keying by photo id keeps each card's remembered thumbnail with its own photo when photos
        // are added or removed around it.
        items(v.photos, key = { it.id }) { p -> PhotoCard(vm, p) }
    }
}

@Composable
private fun PhotoCard(vm: AppViewModel, p: Photo) {
    // Thumbnail loaded off the main thread and kept in remembered state.
    var thumb by remember(p.id) { mutableStateOf<Bitmap?>(null) }
    // Both remember and this effect are keyed on p.id, so a card shown for a different photo drops
    // the old bitmap and loads again. The blocking read runs on the IO dispatcher. Until it
    // finishes, or if it yields null, no image is drawn and the text column fills the row.
    LaunchedEffect(p.id) { thumb = withContext(Dispatchers.IO) { loadThumbnail(vm, p) } }

    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            thumb?.let {
                Image(it.asImageBitmap(), null, Modifier.size(140.dp), contentScale = ContentScale.Crop)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(KINDS.first { it.first == p.kind }.second, style = MaterialTheme.typography.titleSmall)
                Field("Caption", p.caption, { s -> vm.updatePhoto(p.id) { it.copy(caption = s) } })
                if (p.kind == PhotoKind.INFRARED) {
                    // Text that does not parse as a number stores null for temperatureC, and so
                    // does an empty field. For example, "41.5" stores 41.5 and "abc" stores null.
                    // A null value is shown as an empty field.
                    Field(
                        "Spot / max temperature (°C)", p.temperatureC?.toString() ?: "",
                        { s -> vm.updatePhoto(p.id) { it.copy(temperatureC = s.toDoubleOrNull()) } },
                        numeric = true,
                    )
                }
                // Where this photo stands in the AI-reading queue: queued for it, failed (with the
                // reason), or already read.
                val job = vm.aiJobs.collectAsState().value.firstOrNull { it.kind == "readings" && it.photoId == p.id }
                // The branches are checked in order. A recorded read time wins over any job, then
                // a job with an error, then a plain queued job. With none of these the note is
                // empty and nothing is shown. The read time has its 'T' replaced by a space before
                // it is shown.
                val queueNote = when {
                    p.aiReadAt.isNotBlank() -> "Read by AI ${p.aiReadAt.replace('T', ' ')}. Accept the values on the Readings tab."
                    job != null && !job.lastError.isNullOrBlank() -> "AI read failed (try ${job.attempts} of 5): ${job.lastError}"
                    job != null -> "Queued for AI reading; runs with signal."
                    else -> ""
                }
                // The error colour is used only when the photo has not been read and the job
                // carries a non-blank error, which is the same case as the second branch above.
                if (queueNote.isNotBlank()) Text(
                    queueNote,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (p.aiReadAt.isNotBlank() || job?.lastError.isNullOrBlank()) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.error,
                )
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = p.printed, onCheckedChange = { on -> vm.updatePhoto(p.id) { it.copy(inReport = on) } })
                    Text(
                        if (p.printed) "Printed in the report" else "Not in the report" +
                            if (p.kind == PhotoKind.DISPLAY) " (display photos are for reading values)" else "",
                        Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The AI read button appears only for DISPLAY and OTHER photos. Its label
                    // changes to "Read again" once aiReadAt is set.
                    if (p.kind == PhotoKind.DISPLAY || p.kind == PhotoKind.OTHER) {
                        TextButton(onClick = { vm.readPhotoWithAi(p.id) }) {
                            Text(if (p.aiReadAt.isBlank()) "Read values with AI" else "Read again")
                        }
                    }
                    TextButton(onClick = { vm.removePhoto(p.id) }) { Text("Remove") }
                }
            }
        }
    }
}

// The photo's file scaled down for the card, or null when it is missing or unreadable. Blocking:
// called on the IO dispatcher.
private fun loadThumbnail(vm: AppViewModel, p: Photo): Bitmap? =
    vm.photoFile(p)?.takeIf { it.exists() }?.let { Images.load(it, 420) }
