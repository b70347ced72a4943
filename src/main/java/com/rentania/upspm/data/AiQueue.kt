package com.rentania.upspm.data

import android.content.Context
import com.rentania.upspm.core.ai.DisplayReader
import com.rentania.upspm.core.ai.NotesPolisher
import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Suggestion
import com.rentania.upspm.util.Images
import java.io.File
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Queue of pending AI jobs, processed through OpenRouter. Two kinds:
 *  - "notes":    re-run the narrative polish with the visit's current saved
 *                notes, replacing the visit's earlier "notes" suggestion.
 *  - "readings": detect battery-tester readings in a photo; results are
 *                stored as a "readings" suggestion on the visit.
 *
 * Stored at filesDir/ai-queue.json so it survives app exits and restarts.
 */
class AiQueue(
    private val context: Context,
    private val repo: VisitRepository,
    private val settings: AppSettings,
) {
    private val file = File(context.filesDir, "ai-queue.json")
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    fun list(): List<AiJob> =
        if (!file.exists()) emptyList()
        else runCatching { json.decodeFromString(ListSerializer(AiJob.serializer()), file.readText()) }.getOrDefault(emptyList())

    private fun save(jobs: List<AiJob>) {
        file.writeText(json.encodeToString(ListSerializer(AiJob.serializer()), jobs))
    }

    /** Enqueue a job, replacing any same-kind+target job already waiting. */
    fun enqueue(kind: String, visitId: String, photoId: String = ""): AiJob {
        val jobs = list().toMutableList()
        jobs.removeAll { it.kind == kind && it.visitId == visitId && it.photoId == photoId }
        val job = AiJob(
            id = UUID.randomUUID().toString().take(8),
            kind = kind,
            visitId = visitId,
            photoId = photoId,
            createdAt = LocalDateTime.now().withNano(0).toString(),
        )
        jobs.add(job)
        save(jobs)
        return job
    }

    fun remove(id: String) = save(list().filter { it.id != id })

    /**
     * Process every queued job (of the given kind, if any) once. Returns
     * (succeeded, failed). Successful jobs leave the queue; failures keep
     * their attempt count and last error (and drop off after 5 tries).
     */
    fun processAll(kind: String? = null): Pair<Int, Int> {
        if (!settings.aiReady) return 0 to 0
        val client = OpenRouter(settings.openRouterKey, settings.openRouterUrl)
        var ok = 0
        var failed = 0
        for (job in list().filter { kind == null || it.kind == kind }) {
            try {
                process(client, job)
                remove(job.id)
                ok++
            } catch (e: Exception) {
                failed++
                val jobs = list().toMutableList()
                val i = jobs.indexOfFirst { it.id == job.id }
                if (i >= 0) {
                    val updated = jobs[i].copy(attempts = jobs[i].attempts + 1, lastError = e.message ?: e.toString())
                    if (updated.attempts >= 5) jobs.removeAt(i) else jobs[i] = updated
                    save(jobs)
                }
            }
        }
        return ok to failed
    }

    private fun process(client: OpenRouter, job: AiJob) {
        val visit = repo.loadVisit(job.visitId)
        val now = LocalDateTime.now().withNano(0).toString()
        val suggestion: Suggestion = when (job.kind) {
            "notes" -> {
                val previous = repo.previousVisit(visit.unitId, visit.id)
                // Keep the outlook the technician already saved on the visit.
                val draft = Narrative.draft(visit, previous).copy(outlook = visit.serviceNotes.outlook)
                val polished = NotesPolisher.polish(client, visit, draft, previous?.serviceNotes, settings.textModel)
                Suggestion(
                    id = job.id,
                    kind = "notes",
                    // Source marks provenance: "ai" when the model's text was
                    // used, "data" when the data-only draft was kept.
                    source = if (polished.usedModel) "ai" else "data",
                    values = mapOf(
                        "inspection" to polished.notes.inspection,
                        "measurements" to polished.notes.measurements,
                        "batteries" to polished.notes.batteries,
                        "checklist" to polished.notes.checklist,
                        "outlook" to polished.notes.outlook,
                        "recommendations" to polished.recommendations,
                        "actionRequired" to polished.actionRequired,
                    ),
                    note = polished.rejectedReason ?: "",
                    createdAt = now,
                )
            }
            "readings" -> {
                val photo = visit.photos.firstOrNull { it.id == job.photoId }
                    ?: throw IllegalStateException("photo ${job.photoId} no longer on the visit")
                val photoFile = File(repo.visitDir(visit.id), photo.file)
                val bytes = Images.forReport(photoFile, maxSide = 1600, quality = 85)?.first
                    ?: throw IllegalStateException("could not read photo")
                // Unit-specific reading guidance plus the technician's caption,
                // when given.
                val caption = photo.caption.trim().ifBlank { null }
                    ?.let { "Caption the technician gave this photo: $it" } ?: ""
                val instructions = listOf(visit.aiInstructions.trim(), caption)
                    .filter { it.isNotBlank() }.joinToString("\n")
                val read = DisplayReader.read(
                    client, visit.unit.parameterLayout, bytes, settings.visionModel, instructions,
                )
                // An empty read counts as a failure, so the job stays queued
                // for another attempt.
                if (read.isEmpty) {
                    throw IllegalStateException(
                        "no readings found in photo" + if (read.notes.isNotBlank()) ": ${read.notes}" else ""
                    )
                }
                val tests = read.jars.groupBy { it.string.uppercase() }.toSortedMap().map { (str, rs) ->
                    StringTest(str, 0, now, 0.0, rs.sortedBy { it.jar }.map { r ->
                        JarResult(r.jar, r.impedanceMilliOhm ?: 0.0, r.voltage ?: 0.0)
                    })
                }
                Suggestion(
                    id = job.id,
                    kind = "readings",
                    source = job.photoId,
                    // Raw per-parameter values + confidence
                    values = read.readings.associate { it.id to it.value },
                    confidence = read.readings.associate { it.id to it.confidence },
                    // Printed display labels read off the unit (optional)
                    labels = read.readings
                        .filter { it.label.isNotBlank() }
                        .associate { it.id to it.label },
                    // Free-text notes + event-log lines from the photo
                    note = listOfNotNull(
                        read.notes.takeIf { it.isNotBlank() },
                        read.events.ifEmpty { null }?.joinToString("\n")?.let { "Event log lines:\n$it" },
                    ).joinToString("\n"),
                    // The battery-test screen reading, stamped with the time it was read.
                    batteryTest = read.batteryTest?.copy(performedAt = now),
                    // Per-string jar results as string tests.
                    strings = tests,
                    createdAt = now,
                )
            }
            else -> throw IllegalStateException("unknown job kind ${job.kind}")
        }
        val fresh = repo.loadVisit(job.visitId)
        val updated = fresh.suggestions.filterNot {
            it.kind == suggestion.kind && (it.kind == "notes" || it.source == suggestion.source)
        } + suggestion
        // Stamp the processed photo with the time it was read.
        val photos = if (job.kind == "readings") {
            fresh.photos.map { if (it.id == job.photoId) it.copy(aiReadAt = now) else it }
        } else fresh.photos
        repo.saveVisit(fresh.copy(photos = photos, suggestions = updated))
    }
}
