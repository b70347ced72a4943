package com.rentania.upspm.core.visit

import java.io.File

/**
 * Filesystem store for units and visits.
 *
 * Layout under the library root:
 * ```
 * units/<unitId>.json          site + unit + last-known capture time
 * visits/<visitId>/visit.json  the Visit record
 * ```
 */
class FileStore(val root: File) {
    val visitsDir = File(root, "visits").apply { mkdirs() }
    val unitsDir = File(root, "units").apply { mkdirs() }

    /**
     * This creates the directory as a side effect. loadVisit of an unknown id therefore leaves an
     * empty folder, which listVisits skips because it has no readable visit.json.
     */
    fun visitDir(id: String) = File(visitsDir, id).apply { mkdirs() }

    /** All stored runs, newest capture first. Undecodable files are skipped so a
     *  partially-written run can never break listing. */
    fun listVisits(): List<Visit> =
        (visitsDir.listFiles { f -> f.isDirectory }.orEmpty()).mapNotNull { dir ->
            runCatching { VisitJson.decode(File(dir, "visit.json").readText()) }.getOrNull()
        }.sortedByDescending { it.startedAt }

    fun loadVisit(id: String): Visit {
        val f = File(visitDir(id), "visit.json")
        require(f.exists()) { "No visit '$id' under ${visitsDir.path}" }
        return VisitJson.decode(f.readText())
    }

    fun saveVisit(v: Visit) {
        File(visitDir(v.id), "visit.json").writeText(VisitJson.encode(v))
        // Keep the unit's stored snapshot in step with the newest run of it.
        val unitHeader = loadUnit(v.unit.id)
        // Timestamps are compared as strings, so this only orders runs correctly if startedAt
        // sorts lexically. Equal stamps still rewrite the snapshot, and a missing snapshot is
        // created here.
        if (unitHeader == null || unitHeader.asOf <= v.startedAt) saveUnit(v.unit, v.site, v.startedAt)
    }

    fun saveUnit(unit: UpsUnit, site: Site, asOf: String = "") {
        val f = File(unitsDir, "${unit.id}.json")
        // A blank asOf keeps the stored capture time, so editing unit details doesn't reset it.
        // With no stored snapshot the stamp stays empty.
        val stamp = asOf.ifBlank { loadUnit(unit.id)?.asOf ?: "" }
        f.writeText(VisitJson.format.encodeToString(
            UnitSnapshot.serializer(),
            UnitSnapshot(unit, site, stamp),
        ))
    }

    /** The stored unit snapshot, or null when none exists. */
    fun loadUnit(id: String): UnitSnapshot? {
        val f = File(unitsDir, "$id.json")
        return if (f.exists()) VisitJson.format.decodeFromString(
            UnitSnapshot.serializer(), f.readText(),
        ) else null
    }

    fun listUnits(): List<UnitSnapshot> = (unitsDir.listFiles { f -> f.name.endsWith(".json") }.orEmpty()).mapNotNull {
        runCatching {
            VisitJson.format.decodeFromString(UnitSnapshot.serializer(), it.readText())
        }.getOrNull()
    }.sortedBy { "${it.site.customerName} ${it.unit.nickname}" }

    /** Every run filed under a unit. */
    fun visitsFor(unitId: String) = listVisits().filter { it.unitId == unitId }

    /**
     * Re-file a captured run under the existing unit that [UnitIdentity.matchExisting]
     * finds for it.
     *
     * Returns the run unchanged and a null note when no unit looks like the owner, so a
     * genuinely new unit still becomes one.
     */
    fun resolveUnit(v: Visit): Pair<Visit, String?> {
        val owner = UnitIdentity.matchExisting(v, listUnits()) ?: return v to null
        val placed = v.copy(
            unitId = owner.unit.id,
            unit = v.unit.copy(id = owner.unit.id),
        )
        // The wording depends only on whether the incoming run carries a serial.
        val reason = if (v.unit.serialNumber.isNotBlank())
            "serial '${v.unit.serialNumber}' matches '${owner.unit.serialNumber}'"
        else
            "same customer and nickname"
        return placed to "filed under existing unit ${owner.unit.id} " +
            "(${owner.site.customerName} / ${owner.unit.nickname}): $reason"
    }

    /**
     * Fold one unit's run history into another, for a unit that surfaced under a
     * second id and is really the same appliance. Returns how many runs moved.
     */
    fun mergeUnits(fromId: String, toId: String): Int {
        require(fromId != toId) { "same unit" }
        val target = loadUnit(toId)
            ?: error("No unit $toId")
        var moved = 0
        for (run in visitsFor(fromId)) {
            File(visitDir(run.id), "visit.json").writeText(
                VisitJson.encode(run.copy(unitId = toId, unit = run.unit.copy(id = toId))),
            )
            moved++
        }
        // Reached only after every run is rewritten. If a write throws, the source snapshot
        // survives and the remaining runs stay under fromId.
        File(unitsDir, "$fromId.json").delete()
        // The folded-in runs may be the newest for this unit: refresh the snapshot if so.
        visitsFor(toId).maxByOrNull { it.startedAt }
            ?.takeIf { it.startedAt >= target.asOf }
            ?.let { saveUnit(it.unit, it.site, it.startedAt) }
        return moved
    }

    /** The unit's previous run, skipping [beforeVisitId]. */
    fun previousVisit(unitId: String, beforeVisitId: String?): Visit? =
        VisitFactory.pickPrevious(visitsFor(unitId).filterNot { it.id == beforeVisitId })

    /** The unit's newest run by capture time, skipping [beforeVisitId]. */
    fun latestVisit(unitId: String, beforeVisitId: String?): Visit? =
        visitsFor(unitId).filterNot { it.id == beforeVisitId }.maxByOrNull { it.startedAt }

    /** A fresh run seeded from the unit's previous and latest runs. */
    fun newVisit(unit: UpsUnit, site: Site): Visit = VisitFactory.newVisit(
        unit = unit,
        site = site,
        previous = previousVisit(unit.id, null),
        header = latestVisit(unit.id, null),
    )

    /** Resolve a unit by id, or by a case-insensitive match on customer/nickname/serial. */
    fun findUnit(query: String): UnitSnapshot? {
        // An exact id wins before any text search, even if the text would match other units.
        loadUnit(query)?.let { return it }
        val q = query.lowercase()
        val matches = listUnits().filter { u ->
            "${u.site.customerName} ${u.unit.nickname} ${u.unit.serialNumber}".lowercase().contains(q)
        }
        // Either no match or several matches gives null. An empty query matches every unit, so it
        // resolves only when exactly one unit exists.
        return matches.singleOrNull()
    }
}
