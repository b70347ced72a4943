package com.rentania.upspm.data

import android.content.Context
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.core.visit.VisitJson
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID

/**
 * Local filesystem store.
 *
 *   <files>/visits/<visitId>/visit.json
 *   <files>/visits/<visitId>/photos/
 *   <files>/visits/<visitId>/ibex/
 *   <files>/units/<unitId>.json
 */
class VisitRepository(context: Context) {

    private val root = context.filesDir
    private val visitsDir = File(root, "visits").apply { mkdirs() }
    private val unitsDir = File(root, "units").apply { mkdirs() }
    /**
     * Stored files with extra keys still decode, and defaults are written so every field appears.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    // --- paths ---

    fun visitDir(visitId: String) = File(visitsDir, visitId).apply { mkdirs() }
    fun photosDir(visitId: String) = File(visitDir(visitId), "photos").apply { mkdirs() }
    fun ibexDir(visitId: String) = File(visitDir(visitId), "ibex").apply { mkdirs() }

    // --- visits ---

    fun listVisits(): List<Visit> =
        (visitsDir.listFiles { f -> f.isDirectory } ?: emptyArray())
            .mapNotNull { dir -> runCatching { loadVisit(dir.name) }.getOrNull() }
            .sortedByDescending { it.startedAt }

    /**
     * visitDir creates the directory, so an unknown id leaves an empty directory behind, then
     * throws on the missing visit.json.
     */
    fun loadVisit(id: String): Visit =
        VisitJson.decode(File(visitDir(id), "visit.json").readText())

    fun saveVisit(visit: Visit) {
        // The visit file is written first, so a failed unit update still leaves the visit saved.
        // It is written beside and then renamed over visit.json, so a read running at the same
        // time (saveNow does not wait) sees the old or the new file, never a half-written one.
        val tmp = File.createTempFile("visit", ".tmp", visitDir(visit.id))
        tmp.writeText(VisitJson.encode(visit))
        tmp.renameTo(File(visitDir(visit.id), "visit.json"))
        // The unit record tracks the newest visit.
        val existing = listUnits().find { it.unit.id == visit.unit.id }
        // Timestamps compare as plain strings, so this holds only if startedAt values sort as
        // text. Equal values overwrite, so re-saving the newest visit refreshes the record.
        if (existing == null || existing.lastVisitAt <= visit.startedAt) {
            saveUnit(
                UnitRecord(
                    unit = visit.unit,
                    site = visit.site,
                    lastVisitId = visit.id,
                    lastVisitAt = visit.startedAt,
                )
            )
        }
    }

    // --- units ---

    fun listUnits(): List<UnitRecord> =
        (unitsDir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { file ->
                runCatching { json.decodeFromString<UnitRecord>(file.readText()) }.getOrNull()
            }
            .sortedBy { it.site.customerName + it.unit.nickname }

    fun saveUnit(record: UnitRecord) {
        File(unitsDir, "${record.unit.id}.json")
            .writeText(json.encodeToString(UnitRecord.serializer(), record))
    }

    /** The previous visit for a unit, leaving out the visit with id [before]. */
    fun previousVisit(unitId: String, before: String): Visit? =
        VisitFactory.pickPrevious(listVisits().filter { it.unitId == unitId && it.id != before })

    /** Latest visit for a unit. */
    fun latestVisit(unitId: String): Visit? =
        listVisits().filter { it.unitId == unitId }.maxByOrNull { it.startedAt }

    /** Convenience: build a new visit already seeded from the last one. */
    fun newVisit(unit: UpsUnit, site: Site): Visit =
        VisitFactory.newVisit(
            unit = unit,
            site = site,
            previous = previousVisit(unit.id, before = ""),
            header = latestVisit(unit.id),
        )

    fun deleteVisit(id: String) {
        // Builds the path directly, since visitDir would recreate the directory first.
        File(visitsDir, id).deleteRecursively()
    }

    companion object {
        /**
         * The dashless UUID has 32 hex characters; keeping 10 gives an 11-character id.
         */
        fun newUnitId(): String = "u" + UUID.randomUUID().toString().replace("-", "").take(10)
    }
}
