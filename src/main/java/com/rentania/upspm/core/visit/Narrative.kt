/*
 * Turns one Visit, plus optionally the previous Visit and the Change list from Comparison.compare,
 * into a Draft: one paragraph per report section and a list of plain fact strings. draft builds
 * the sections in a fixed order (inspection, measurements, batteries, action required and
 * recommendations, checklist), and each section appends to one shared facts list, so the facts
 * come out in that order. Battery wording comes from summarize over each string's jar readings,
 * with thresholds built from that string's reference impedance. The recommendation lists compute
 * these summaries a second time. The private helpers read checklist comments and format numbers.
 */
package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.ImpedanceThresholds
import com.rentania.upspm.core.battery.JarStatus
import com.rentania.upspm.core.battery.summarize
import com.rentania.upspm.core.ibex.JarReading
import java.util.Locale

/**
 * Builds a consistent starter narrative from a visit's recorded data PLUS the report
 * comparison. The technician reviews/edits the text — but a few consistent sentences can
 * serve as a template:
 *  - a "what changed since last time" sentence (vs. the previous visit)
 *  - battery condition (impedance/voltage now vs. the baseline reference)
 *  - a sentence listing the flagged checklist items
 *  - a note when inputs were carried over from the previous visit
 */
object Narrative {

    /** A generated draft: one paragraph per section, plus machine-readable facts. */
    data class Draft(
        val inspection: String,
        val measurements: String,
        val batteries: String,
        val checklist: String,
        val facts: List<String>,
        val outlook: String = "",
        val recommendations: String = "",
        val actionRequired: String = ""
    )

    /** Generate the starter narrative as sections mirroring the report's layout. */
    fun draft(
        visit: Visit,
        previous: Visit? = null,
        changes: List<Change> = previous?.let { Comparison.compare(it, visit) } ?: emptyList()
    ): Draft {
        // facts is only ever appended to, so its order follows the order of the section code
        // below.
        val facts = mutableListOf<String>()
        val abnormal = visit.checklist.filter { it.flagged }
        val byId = visit.checklist.associateBy { it.itemId }

        // ---- Inspection --------------------------------------------------------------
        val inspectionItems = listOf(
            "environment","covers","cables","cleaning","fans","dc_capacitors",
            "ac_capacitors","hc_connections","thermal_scan"
        )
        // Only the nine listed inspection ids can produce an issue, and only when their entry is
        // flagged; each issue reads as the checklist text followed by the trimmed comment.
        val issues = inspectionItems.filter { byId[it]?.flagged == true }
            .map { "${Checklist.byId[it]?.text}: ${draftComment(byId, it)}" }
        val inspection = if (issues.isEmpty()) {
            // The environment note is added only when its comment is non-blank and is not "Good"
            // in any letter case.
            val env = draftComment(byId, "environment").takeIf { it.isNotBlank() && !it.equals("Good", true) }
                ?.let { " Environment: $it." } ?: ""
            "A visual inspection of the UPS and associated equipment was performed. " +
                "No loose components, damaged wiring, or other visible concerns were identified.$env"
        } else {
            "A visual inspection of the UPS and associated equipment was performed. " +
                "Items noted: ${issues.joinToString("; ")}."
        }
        issues.forEach { facts.add("Inspection issue: $it") }

        // ---- Measurements & changes --------------------------------------------------
        val load = visit.parameters["output_load_percent"] ?: visit.parameters[""]
        // Takes the first change for either the load percent or output kW, whichever comes first
        // in changes; suffix follows the matched id, so a kW change reads e.g. "at 45% load, up
        // from 12 kW".
        val loadChange = changes.filterIsInstance<Change.ParameterChange>()
            .firstOrNull { it.parameterId == "output_load_percent" || it.parameterId == "output_kw" }
        val allChanges = changes.filterIsInstance<Change.ParameterChange>()
        // ev stays null when there is no event parameter, when it is "Normal activity", or when it
        // begins with "No active", ignoring case in both tests.
        val ev = visit.parameters["event"]?.takeIf { !it.equals("Normal activity", true) && !it.startsWith("No active", true) }
        val measurements = buildString {
            append("Input and output readings were checked and documented.")
            if (load != null) append(" The system is operating at $load load")
            // Any after value that is not greater than before is worded "down".
            if (loadChange != null) append(String.format(Locale.US, ", %s from %s at the previous visit",
                if (loadChange.after > loadChange.before) "up" else "down",
                fmt(loadChange.before) + suffix(loadChange.parameterId)))
            // The closing period is added only when a load value was present.
            if (load != null) append(".")
            if (ev != null) append(" Active conditions reported: $ev.")
            // There are three outcomes: with no changes and no event, it says the readings were
            // acceptable; with changes, it lists them; with an event but no changes, it adds
            // nothing more.
            if (allChanges.isEmpty() && ev == null) {
                append(" Measurements were acceptable, with no corrective adjustments necessary.")
            } else if (allChanges.isNotEmpty()) {
                append(" Changes since the previous visit: ${allChanges.joinToString("; ") { it.message }}.")
            }
        }
        allChanges.forEach { facts.add(it.message) }

        // ---- Batteries (text) + facts ------------------------------------------------
        val carriedBattery = previous != null &&
            visit.carriedOverFromVisitId == previous.id && visit.stringTests == previous.stringTests
        val realBatt = visit.batteryTest.isPresent
        var battTest = ""
        if (realBatt) {
            val bt = visit.batteryTest
            battTest = buildString {
                append(when (bt.method) {
                    "load" -> "A system load test was performed: the load was transferred to battery"
                    "monitor" -> "Battery readings were taken from the site's battery monitor"
                    "runtime" -> "A timed runtime test was performed on battery"
                    else -> "A battery test was performed"
                })
                // fmt drops whole-number decimals, so a loadPercent of 50.0 reads " at 50% load"
                // and 12.5 reads " at 12.5% load".
                bt.loadPercent?.let { append(String.format(Locale.US, " at %s%% load", fmt(it))) }
                bt.durationMinutes?.let { append(String.format(Locale.US, " for %s minutes", fmt(it))) }
                when {
                    // With both voltages it reports the change; with only the end voltage it
                    // reports a hold; with no end voltage it adds no voltage clause.
                    bt.startVolts != null && bt.endVolts != null ->
                        append(String.format(Locale.US, "; the battery voltage went from %s V to %s V",
                            fmt(bt.startVolts), fmt(bt.endVolts)))
                    bt.endVolts != null ->
                        append(String.format(Locale.US, "; the battery voltage held at %s V", fmt(bt.endVolts)))
                }
                append(". ")
                // Only "pass" and "fail", in any case, add a result sentence; any other result
                // adds nothing.
                when (bt.result.lowercase()) {
                    "pass" -> append("The batteries supported the load without issue. ")
                    "fail" -> append("The batteries did not support the load as expected; see the recommendations. ")
                }
                // Notes are trimmed and given a trailing period unless they already end with one.
                if (bt.notes.isNotBlank()) append(if (bt.notes.trim().endsWith(".")) "${bt.notes.trim()} " else "${bt.notes.trim()}. ")
            }
            // The fact joins only the values that are present, e.g. load 50, 10 minutes and "pass"
            // give "Battery test (load): 50, 10 min, pass".
            facts.add("Battery test (${bt.method}): " + listOfNotNull(
                bt.loadPercent?.let { fmt(it) }, bt.durationMinutes?.let { "${fmt(it)} min" },
                bt.startVolts?.let { "start ${fmt(it)}" }, bt.endVolts?.let { "end ${fmt(it)}" },
                bt.result.takeIf { it.isNotBlank() }).joinToString(", "))
        }
        val batteries = buildString {
            append(battTest)
            if (visit.stringTests.isEmpty() || carriedBattery) {
                // Without new string readings only the visual check is reported; the wording
                // depends on whether a battery test sentence precedes it.
                if (realBatt) append("The batteries were also checked for proper placement and overall condition, with no visible signs of leakage, swelling, corrosion, or excessive heat.")
                else append("The batteries were checked for proper placement and overall condition. No visible signs of leakage, swelling, corrosion, or excessive heat were observed.")
                // take(10) keeps the first ten characters of carriedOverFromDate.
                if (carriedBattery && !realBatt) facts.add("No new battery test on this visit yet; the report still shows the ${visit.carriedOverFromDate.take(10)} test")
            } else {
                val sums = visit.stringTests.map { s ->
                    s to summarize(
                        s.jars.map { j -> JarReading(j.jar, j.impedanceMilliOhm, j.voltage) },
                        ImpedanceThresholds(s.referenceImpedanceMilliOhm)
                    )
                }
                // This branch runs only when stringTests is non-empty, so maxBy always has an
                // element; it picks the status with the highest declaration ordinal across all
                // strings.
                val worst = sums.map { it.second.worstStatus }.maxBy { it.ordinal }
                val total = visit.stringTests.sumOf { it.jars.size }
                append("All $total batteries in ${visit.stringTests.size} string${if (visit.stringTests.size>1) "s" else ""} were tested for impedance and voltage")
                // The reference clause uses the first string's reference only, and is left out
                // when that value is zero or negative.
                val ref = visit.stringTests.first().referenceImpedanceMilliOhm
                if (ref > 0) append(String.format(Locale.US, " against a reference of %.1f mOhm", ref))
                append(". ")
                when (worst) {
                    JarStatus.OK -> append("All batteries tested within acceptable limits.")
                    JarStatus.WARNING -> append("Batteries above the warning level (125% of reference): " +
                        sums.flatMap { (s, x) -> x.warningJars.map { "String ${s.label} jar $it" } }.joinToString() +
                        ". These should be monitored at the next visit.")
                    // A replace-level result also lists any warning-level jars, and the
                    // replacement sentence always closes the paragraph.
                    JarStatus.REPLACE -> {
                        val flagged = sums.flatMap { (s, x) -> x.replaceJars.map { "String ${s.label} jar $it" } }
                        val warn = sums.flatMap { (s, x) -> x.warningJars.map { "String ${s.label} jar $it" } }
                        append("Batteries above the replacement level (150% of reference): ${flagged.joinToString()}.")
                        if (warn.isNotEmpty()) append(" Above the warning level: ${warn.joinToString()}.")
                        append(" Replacement of the affected batteries is recommended.")
                    }
                }
                // Rise changes come from the Comparison list, so they appear only when a previous
                // visit or explicit changes were supplied.
                val rises = changes.filterIsInstance<Change.JarImpedanceRise>()
                if (rises.isNotEmpty()) append(" Impedance rose 25% or more since the previous visit on " +
                    "${rises.joinToString(", ") { "String ${it.string} jar ${it.jar}" }}.")
                // One fact per string, e.g. "String A: 40 jars, impedance 3.100 to 4.800 mOhm,
                // voltage 13.45 to 13.62 V, status OK".
                sums.forEach { (s, x) -> facts.add(String.format(Locale.US,
                    "String %s: %d jars, impedance %.3f to %.3f mOhm, voltage %.2f to %.2f V, status %s",
                    s.label, s.jars.size, x.minImpedance, x.maxImpedance, x.minVoltage, x.maxVoltage, x.worstStatus)) }
                rises.forEach { facts.add(it.message) }
                val comment = draftComment(byId, "batt_condition")
                // A condition comment is echoed unless it is blank or starts with "No signs",
                // ignoring case.
                if (comment.isNotBlank() && !comment.startsWith("No signs", true)) append(" Condition note: $comment.")
            }
        }

        // Recommendations + Action Required (derived from the replace-level batteries,
        // a failed battery test and the Immediate / Next Visit findings).
        val tested = if (carriedBattery) emptyList() else visit.stringTests
        // When battery data was carried over, tested is empty, so carried-over readings never
        // produce replace or monitor items.
        val sums = tested.map { s ->
            s to summarize(s.jars.map { j -> JarReading(j.jar, j.impedanceMilliOhm, j.voltage) }, ImpedanceThresholds(s.referenceImpedanceMilliOhm))
        }
        val replaceJars = sums.flatMap { (s, x) -> x.replaceJars.map { "String ${s.label} jar $it" } }
        val warnJars = sums.flatMap { (s, x) -> x.warningJars.map { "String ${s.label} jar $it" } }
        val immediate = visit.findings.filter { it.priority == Priority.IMMEDIATE }
        val later = visit.findings.filter { it.priority == Priority.NEXT_VISIT }
        val actions = mutableListOf<String>()
        if (replaceJars.isNotEmpty()) actions.add("Replace the batteries above the replacement level (150% of reference): ${replaceJars.joinToString()}.")
        // The failed-test action uses the same case-insensitive "fail" match as the battery
        // paragraph.
        if (realBatt && visit.batteryTest.result.equals("fail", true)) actions.add("The batteries did not support the load test; replace them before the system is relied on for backup.")
        // Each finding becomes "Title: detail." or just "Title." when the detail is blank.
        immediate.forEach { f -> actions.add("${f.title.trim()}${if (f.detail.isNotBlank()) ": ${f.detail.trim()}" else ""}.") }
        val actionRequired = actions.joinToString(" ")
        val recs = mutableListOf<String>()
        // This scheduling sentence is added only when at least one action exists, so it always
        // comes first among the recommendations.
        if (actionRequired.isNotBlank()) recs.add("Schedule the work listed under Action Required as soon as possible.")
        if (warnJars.isNotEmpty()) recs.add("Monitor the batteries above the warning level (125% of reference) at the next visit: ${warnJars.joinToString()}.")
        later.forEach { f -> recs.add("${f.title.trim()}${if (f.detail.isNotBlank()) ": ${f.detail.trim()}" else ""}.") }
        // The same filtered event that appears in the measurements paragraph is repeated here as a
        // recommendation.
        if (ev != null) recs.add("Investigate the condition reported by the UPS: $ev.")
        val recommendations = recs.joinToString(" ")
        // Finding facts are added last, after the battery and measurement facts.
        immediate.forEach { facts.add("Immediate finding: " + it.title) }
        later.forEach { facts.add("Next-visit finding: " + it.title) }

        // ---- Checklist (all flagged items) -------------------------------------------
        val checklistText = if (abnormal.isEmpty()) "There were no items requiring attention."
        else "Items requiring attention: " + abnormal.joinToString("; ") { e ->
            (Checklist.byId[e.itemId]?.text ?: e.itemId) + (if (e.comment.isNotBlank()) ": ${e.comment}" else "")
        } + "."

        // outlook is never filled in and keeps its empty default.
        return Draft(inspection, measurements, batteries, checklistText, facts,
            recommendations = recommendations, actionRequired = actionRequired)
    }

    /**
     * Returns an empty string when the item has no entry or no comment, so callers can test
     * isNotBlank without null checks.
     */
    private fun draftComment(byId: Map<String, ChecklistEntry>, id: String): String =
        byId[id]?.comment?.trim().orEmpty()

    /**
     * A whole number prints with no decimals (230.0 gives "230"); any other value is rounded to
     * one decimal (12.46 gives "12.5").
     */
    private fun fmt(d: Double): String =
        if (d == kotlin.math.floor(d)) d.toLong().toString() else String.format(Locale.US, "%.1f", d)

    /**
     * Only the two load parameter ids get a unit; any other id gets none.
     */
    private fun suffix(id: String): String =
        if (id == "output_kw") " kW" else if (id == "output_load_percent") "%" else ""
}
