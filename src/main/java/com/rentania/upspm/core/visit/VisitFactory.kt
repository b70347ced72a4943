package com.rentania.upspm.core.visit

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Builds a fresh [Visit] for a site + unit.
 *
 * Editorial carryover (parameters, checklist comments, string tests, service notes, recommendations)
 * comes from the previous visit provided by the caller.
 *
 * The header (job #, contract #, engineers, manager, job summary) and the header flags come from the
 * newer of [header] and [previous], falling back to [previous] where the newer one has none. The
 * "batt_monitor" flag is dropped.
 */
object VisitFactory {

    /** A report has field data if any parameter value or checklist comment is non-blank. */
    fun hasFieldData(v: Visit): Boolean =
        v.parameters.values.any { it.isNotBlank() } ||
            v.checklist.any { it.comment.isNotBlank() }

    /** The most recent prior report worth carrying forward. Prefers the newest report with field data;
     *  if none has any, falls back to the absolute newest. */
    fun pickPrevious(candidates: List<Visit>): Visit? =
        candidates.filter { hasFieldData(it) }.maxByOrNull { it.startedAt } ?: candidates.maxByOrNull { it.startedAt }

    /**
     * With no [previous] and no [header], text fields start blank, the summary is "Preventative
     * Maintenance" and the checklist comes from Checklist.blankEntries().
     */
    fun newVisit(
        unit: UpsUnit,
        site: Site,
        previous: Visit?,
        header: Visit? = null,
        now: LocalDateTime = LocalDateTime.now()
    ): Visit {
        // Nanos are dropped so the stamp has no fractional part, and startedAt and the id share
        // one seconds-precision value.
        val stamp = now.withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        // Header fields come from whichever of [header] and [previous] is newer.
        val hdr = if (header != null && (previous == null || header.startedAt >= previous.startedAt)) header else previous
        // Keep the previous unit's parameter layout when this one is only "generic".
        val carriedUnit = if (unit.parameterLayout == "generic" && previous != null && previous.unit.parameterLayout != "generic") {
            // Only the layout is taken from the previous unit; every other unit field comes from
            // [unit].
            unit.copy(parameterLayout = previous.unit.parameterLayout)
        } else unit
        // The id is "v", then the 14 digits of the stamp, then "-", then the first 6 characters of
        // a random UUID, so two visits started in the same second still get different ids.
        return Visit(
            id = "v" + stamp.replace(Regex("[^0-9]"), "") + "-" + UUID.randomUUID().toString().take(6),
            unitId = unit.id,
            jobNumber = hdr?.jobNumber ?: "",
            contractNumber = hdr?.contractNumber?.ifBlank { previous?.contractNumber ?: "" } ?: "",
            jobSummary = hdr?.jobSummary?.ifBlank { "Preventative Maintenance" } ?: "Preventative Maintenance",
            startedAt = stamp,
            engineers = hdr?.engineers?.takeIf { it.isNotEmpty() } ?: previous?.engineers ?: emptyList(),
            manager = hdr?.manager?.ifBlank { previous?.manager ?: "" } ?: "",
            site = site,
            unit = carriedUnit,
            // Header flags from the newest prior report; "batt_monitor" is dropped.
            headerFlags = (hdr?.headerFlags?.takeIf { it.isNotEmpty() } ?: previous?.headerFlags ?: emptyMap()) - "batt_monitor",
            estimatedRuntime = previous?.estimatedRuntime ?: "",
            decibelLevel = previous?.decibelLevel ?: "",
            serviceNotes = if (previous != null) previous.serviceNotes else ServiceNotes(),
            // "No Recommendations" when the previous note is blank or missing; a saved note carries over.
            customerRecommendations = previous?.customerRecommendations?.ifBlank { "No Recommendations" } ?: "No Recommendations",
            // A previous real action carries forward; a blank or "No Action…" one is left empty.
            actionRequired = (previous?.actionRequired ?: "").takeIf { it.isNotBlank() && !it.startsWith("No Action", ignoreCase = true) }.orEmpty(),
            parameters = previous?.parameters ?: emptyMap(),
            legacyParameterTableXml = previous?.legacyParameterTableXml ?: "",
            parameterTablesXml = previous?.parameterTablesXml ?: emptyList(),
            // Checklist comments carry forward by item id, in the current template's order; completion is reset.
            checklist = if (previous != null) {
                // If an item id repeats, the comment from the last entry with that id is kept.
                val byId = previous.checklist.associateBy { it.itemId }
                // Saved items not in the template are dropped, and template items with no saved
                // entry start with an empty comment.
                Checklist.items.map { ChecklistEntry(it.id, byId[it.id]?.comment ?: "", flagged = false) }
            } else Checklist.blankEntries(),
            stringTests = previous?.stringTests ?: emptyList(),
            carriedOverFromVisitId = previous?.id ?: "",
            carriedOverFromDate = previous?.startedAt ?: ""
        )
    }

    /** Counts what in [visit] still equals the values it carried over from [previous]. Everything is zero
     *  unless [previous] is the visit [visit] was carried over from. */
    fun stillCarriedOver(visit: Visit, previous: Visit?): CarriedOver {
        // Matching is by id only, so a different visit with identical content still yields all
        // zeros.
        if (previous == null || visit.carriedOverFromVisitId.isBlank() || previous.id != visit.carriedOverFromVisitId) {
            return CarriedOver(0, 0, false, false)
        }
        // A key missing from previous gives null, which never equals a value; blank values are not
        // counted.
        val params = visit.parameters.count { (k, v) -> previous.parameters[k] == v && v.isNotBlank() }
        val prevCheck = previous.checklist.associateBy { it.itemId }
        val comments = visit.checklist.count { it.comment.isNotBlank() && prevCheck[it.itemId]?.comment == it.comment }
        // This is list equality, so the same tests in another order count as changed.
        val strings = visit.stringTests.isNotEmpty() && visit.stringTests == previous.stringTests
        // Notes still equal to ServiceNotes() are not counted as carried over.
        val services = visit.serviceNotes == previous.serviceNotes && visit.serviceNotes != ServiceNotes()
        return CarriedOver(params, comments, strings, services)
    }

    data class CarriedOver(val parameters: Int, val checklistComments: Int, val strings: Boolean, val serviceNotes: Boolean) {
        val any get() = parameters > 0 || checklistComments > 0 || strings || serviceNotes
    }

    /**
     * The reference impedance to seed a new string row with: taken from the previous visit's string tests
     * by label, then by position, then the first saved one, else from the unit's battery references.
     */
    fun referenceFor(unit: UpsUnit, previous: Visit?, label: String, index: Int): Double {
        // A null previous or a null list yields an empty list, so steps 1 to 3 fall through to the
        // battery references.
        val prev = previous?.stringTests.orEmpty()
        // 1. A saved reference for this same string (by label) always wins.
        prev.firstOrNull { it.label == label }?.referenceImpedanceMilliOhm?.takeIf { it > 0 }?.let { return it }
        // 2. The previous visit's reference at this position.
        prev.getOrNull(index)?.referenceImpedanceMilliOhm?.takeIf { it > 0 }?.let { return it }
        // 3. First reference saved anywhere in the previous visit.
        prev.firstOrNull { it.referenceImpedanceMilliOhm > 0 }?.referenceImpedanceMilliOhm?.let { return it }
        // 4. Fall back to the battery's reference values.
        return unit.battery.referenceImpedanceMilliOhm.getOrNull(index)?.takeIf { it > 0 }
            ?: unit.battery.referenceImpedanceMilliOhm.firstOrNull { it > 0 } ?: 0.0
    }
}
