/*
 * Checks the text that Narrative.draft writes for each report section from a visit's parameters,
 * battery test record, string tests, flagged checklist items and findings, with changes measured
 * against a previous visit when one is given. The first test covers a busy visit, the second a
 * quiet one and one whose battery readings are carried over from the previous visit.
 */
package com.rentania.upspm.core.visit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NarrativeTest {
    private val unit = UpsUnit("u1")
    /**
     * With a reference of 2.0, the warning level is 2.5 (125%) and the replacement level is 3.0
     * (150%).
     */
    private fun string(label: String, vararg imp: Double) =
        StringTest(label, 101, referenceImpedanceMilliOhm = 2.0, jars = imp.mapIndexed { i, z -> JarResult(i + 1, z, 13.5) })

    @Test fun draftFromTestsChangesAndFindings() {
        val previous = Visit("p1", "u1", unit = unit, stringTests = listOf(string("A", 2.0, 2.0)),
            parameters = mapOf("output_kw" to "12.5 kW", "output_load_percent" to "30%"))
        val visit = Visit("v2", "u1", unit = unit,
            parameters = mapOf("output_kw" to "20 kW", "output_load_percent" to "40%", "event" to "Input fault"),
            batteryTest = BatteryTestRecord("load", 12.5, 40.0, 545.0, 528.5, "pass", "Logged 2026-05-14"),
            stringTests = listOf(string("A", 2.0, 2.6), string("B", 2.0, 3.1)),
            checklist = listOf(ChecklistEntry("fans", "noisy", flagged = true)),
            findings = listOf(Finding("Fan noise", "replace bearings", Priority.NEXT_VISIT)))
        val d = Narrative.draft(visit, previous)
        // 12.5 to 20 kW is +60%, and 30% to 40% load is +33% (33.3 rounded).
        assertEquals("Input and output readings were checked and documented. The system is operating at 40% load, " +
            "up from 12.5 kW at the previous visit. Active conditions reported: Input fault. Changes since the previous visit: " +
            "output_kw changed +60% (12.5 to 20.0); output_load_percent changed +33% (30.0 to 40.0).", d.measurements)
        // A jar 2 at 2.6 passes the 2.5 warning level, and B jar 2 at 3.1 passes the 3.0
        // replacement level. A jar 2's rise from 2.0 to 2.6 is 30%, over the 25% mark.
        assertEquals("A system load test was performed: the load was transferred to battery at 40% load for 12.5 minutes; " +
            "the battery voltage went from 545 V to 528.5 V. The batteries supported the load without issue. Logged 2026-05-14. " +
            "All 4 batteries in 2 strings were tested for impedance and voltage against a reference of 2.0 mOhm. " +
            "Batteries above the replacement level (150% of reference): String B jar 2. Above the warning level: String A jar 2. " +
            "Replacement of the affected batteries is recommended. Impedance rose 25% or more since the previous visit on String A jar 2.",
            d.batteries)
        // Facts list the battery test fields in record order.
        assertTrue(d.facts.toString(), "Battery test (load): 40, 12.5 min, start 545, end 528.5, pass" in d.facts)
        assertEquals("Replace the batteries above the replacement level (150% of reference): String B jar 2.", d.actionRequired)
        assertEquals("Schedule the work listed under Action Required as soon as possible. Monitor the batteries above the warning " +
            "level (125% of reference) at the next visit: String A jar 2. Fan noise: replace bearings. " +
            "Investigate the condition reported by the UPS: Input fault.", d.recommendations)
        // The flagged fans entry shows up in both the inspection and checklist sections.
        assertTrue(d.inspection, d.inspection.endsWith("Items noted: Fans operational: noisy."))
        assertEquals("Items requiring attention: Fans operational: noisy.", d.checklist)
    }

    @Test fun quietVisitAndCarriedReadings() {
        val previous = Visit("p1", "u1", unit = unit, startedAt = "2025-05-01T08:00:00", stringTests = listOf(string("A", 2.0, 2.1)))
        // No previous visit is given and 2.1 is under 2.5, so both texts use their all-clear
        // wording.
        val fresh = Narrative.draft(previous.copy(id = "v2"))
        assertEquals("Input and output readings were checked and documented. " +
            "Measurements were acceptable, with no corrective adjustments necessary.", fresh.measurements)
        assertEquals("All 2 batteries in 1 string were tested for impedance and voltage against a reference of 2.0 mOhm. " +
            "All batteries tested within acceptable limits.", fresh.batteries)
        // Marking the visit as carried over switches the battery text to placement wording, and
        // the facts name the date part of the source start time.
        val carried = Narrative.draft(previous.copy(id = "v2", carriedOverFromVisitId = "p1", carriedOverFromDate = previous.startedAt), previous)
        assertTrue(carried.batteries, carried.batteries.startsWith("The batteries were checked for proper placement"))
        assertEquals(listOf("No new battery test on this visit yet; the report still shows the 2025-05-01 test"), carried.facts)
        assertEquals("There were no items requiring attention.", carried.checklist)
    }
}
