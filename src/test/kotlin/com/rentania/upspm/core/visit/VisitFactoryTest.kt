/*
 * Checks VisitFactory: how newVisit merges a previous visit, which supplies editorial text and
 * readings, with a newer header visit, which supplies job header fields. It also covers the
 * defaults when there is no history, how stillCarriedOver detects carried content left untouched,
 * and the fallbacks in pickPrevious and referenceFor. A fixed now keeps the generated id and start
 * time predictable.
 */
package com.rentania.upspm.core.visit

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VisitFactoryTest {
    private val unit = UpsUnit("u1", parameterLayout = "generic")
    private val site = Site(customerName = "Acme")
    /**
     * The 123 nanoseconds do not show in the start time asserted below.
     */
    private val now = LocalDateTime.of(2026, 5, 14, 9, 30, 15, 123)
    private val tests = listOf(StringTest("A", 101, referenceImpedanceMilliOhm = 2.0, jars = listOf(JarResult(1, 2.1, 13.5))))
    /**
     * previous holds field data and editorial text, a flagged fans comment and a "gone" id that
     * the checklist template lacks.
     */
    private val previous = Visit(
        "p1", "u1", jobNumber = "J1", contractNumber = "C1", jobSummary = "", startedAt = "2025-05-01T08:00:00",
        engineers = listOf("Ann"), manager = "Max", unit = UpsUnit("u1", parameterLayout = "toshiba-4400"),
        serviceNotes = ServiceNotes(inspection = "ok"), customerRecommendations = "", actionRequired = "No Action Required",
        estimatedRuntime = "20 min", headerFlags = mapOf("batt_monitor" to "yes", "ir" to "no"),
        parameters = mapOf("input_volts" to "480V"), stringTests = tests,
        checklist = listOf(ChecklistEntry("fans", "noisy", flagged = true), ChecklistEntry("gone", "x")),
    )

    @Test fun seededFromPreviousAndNewerHeader() {
        // The header visit is newer but blank in some fields: those come from previous.
        val header = Visit("h1", "u1", jobNumber = "J2", startedAt = "2025-06-01T08:00:00", unit = unit,
            headerFlags = mapOf("batt_monitor" to "no", "ir" to "yes"), actionRequired = "Replace fan")
        // The header is newer, so its J2 wins. Its blank fields fall back to previous's C1 and
        // Max, or to the default job summary. The layout comes from previous, not from the unit
        // passed in.
        val v = VisitFactory.newVisit(unit, site, previous, header, now)
        assertEquals("2026-05-14T09:30:15", v.startedAt)
        // The id is "v", then the time as yyyyMMddHHmmss, a hyphen and six characters.
        assertTrue(v.id, v.id.matches(Regex("v20260514093015-.{6}")))
        assertEquals(listOf("J2", "C1", "Preventative Maintenance", "Max", "toshiba-4400"),
            listOf(v.jobNumber, v.contractNumber, v.jobSummary, v.manager, v.unit.parameterLayout))
        assertEquals(listOf("Ann"), v.engineers)
        // Only "ir" survives, with the header's "yes".
        assertEquals(mapOf("ir" to "yes"), v.headerFlags)
        // Editorial content comes from previous, never from header.
        assertEquals("No Recommendations", v.customerRecommendations)
        assertEquals("", v.actionRequired)
        assertEquals(previous.parameters, v.parameters)
        assertEquals(tests, v.stringTests)
        assertEquals(ServiceNotes(inspection = "ok"), v.serviceNotes)
        assertEquals("20 min", v.estimatedRuntime)
        assertEquals(listOf("p1", "2025-05-01T08:00:00"), listOf(v.carriedOverFromVisitId, v.carriedOverFromDate))
        // Comments follow the template by id, flags are reset, unknown ids are dropped.
        assertEquals(Checklist.items.map { it.id }, v.checklist.map { it.itemId })
        // Of the carried comments only fans survives, and its flag is cleared.
        assertEquals(ChecklistEntry("fans", "noisy", false), v.checklist.single { it.comment.isNotBlank() })
        // An older header loses to previous; a real previous action carries over.
        val older = VisitFactory.newVisit(unit, site, previous.copy(actionRequired = "Replace fan"),
            header.copy(startedAt = "2024-01-01T00:00:00"), now)
        assertEquals(listOf("J1", "Replace fan"), listOf(older.jobNumber, older.actionRequired))
    }

    @Test fun blankWithoutHistory() {
        // With no history, the layout still comes from the unit passed in.
        val v = VisitFactory.newVisit(unit.copy(parameterLayout = "toshiba-1600"), site, null, null, now)
        assertEquals(Checklist.blankEntries(), v.checklist)
        assertEquals(listOf("", "", "Preventative Maintenance", "No Recommendations", "", "toshiba-1600"),
            listOf(v.jobNumber, v.carriedOverFromVisitId, v.jobSummary, v.customerRecommendations, v.actionRequired, v.unit.parameterLayout))
        assertTrue(v.parameters.isEmpty() && v.stringTests.isEmpty())
    }

    @Test fun whatStillCountsAsCarriedOver() {
        val v = VisitFactory.newVisit(unit, site, previous, null, now)
        assertEquals(VisitFactory.CarriedOver(1, 1, true, true), VisitFactory.stillCarriedOver(v, previous))
        val edited = v.copy(parameters = mapOf("input_volts" to "481V"), stringTests = emptyList(),
            checklist = v.checklist.map { if (it.itemId == "fans") it.copy(comment = "replaced") else it })
        // Once parameters, string tests, the fans comment and the service notes are all edited,
        // nothing counts as carried over.
        assertFalse(VisitFactory.stillCarriedOver(edited.copy(serviceNotes = ServiceNotes()), previous).any)
        // Same content but another source visit: nothing counts.
        assertFalse(VisitFactory.stillCarriedOver(v, previous.copy(id = "other")).any)
    }

    @Test fun previousAndReference() {
        val blankNewer = Visit("b", "u1", startedAt = "2025-07-01T00:00:00", unit = unit)
        // A newer visit without data loses to one with data; between two without data, the newer
        // "b" wins.
        assertEquals("p1", VisitFactory.pickPrevious(listOf(blankNewer, previous))?.id)
        assertEquals("b", VisitFactory.pickPrevious(listOf(blankNewer, blankNewer.copy(id = "a", startedAt = "2025-01-01")))?.id)
        val two = previous.copy(stringTests = listOf(tests[0].copy(label = "B", referenceImpedanceMilliOhm = 0.0), tests[0].copy(label = "C", referenceImpedanceMilliOhm = 3.0),
            tests[0].copy(label = "D", referenceImpedanceMilliOhm = 5.0)))
        val withBattery = unit.copy(battery = BatterySystem(referenceImpedanceMilliOhm = listOf(0.0, 4.0)))
        assertEquals(2.0, VisitFactory.referenceFor(unit, previous, "A", 5), 0.0) // by label
        assertEquals(5.0, VisitFactory.referenceFor(unit, two, "X", 2), 0.0)      // by position
        // B's 0.0 is passed over, so C's 3.0 is used.
        assertEquals(3.0, VisitFactory.referenceFor(unit, two, "X", 0), 0.0)      // first saved one
        assertEquals(4.0, VisitFactory.referenceFor(withBattery, null, "A", 0), 0.0) // battery, first positive
    }
}
