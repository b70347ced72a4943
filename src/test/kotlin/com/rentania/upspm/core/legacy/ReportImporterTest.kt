/*
 * Round-trips visits through the report generator and ReportImporter: ReportFixture renders a
 * visit to a .docx, the bytes are imported back, and the recovered header, site, unit, notes,
 * checklist comments, parameters and string tests are compared with the fixture. A visit imported
 * this way carries the parameter table XML, so a second report can patch that table in place.
 * Layout-specific parameter sets and a non-zip input are covered as well. Robolectric supplies the
 * Android classes the code under test needs.
 */
package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.ReportFixture
import com.rentania.upspm.core.visit.VisitJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportImporterTest {

    /**
     * The file name passed in is the visit's report base name with .docx appended.
     */
    private fun roundTrip(v: com.rentania.upspm.core.visit.Visit) =
        ReportImporter.import(ReportFixture.docx(v), VisitJson.reportBaseName(v) + ".docx")

    @Test fun importsAGeneratedReportBack() {
        val r = roundTrip(ReportFixture.visit())
        val v = r.visit
        // The fixture starts at 09:30, but the report keeps only the date, so the import reads
        // back midnight.
        assertEquals(listOf("12345", "7K2", "2024-06-04T00:00"), listOf(v.jobNumber, v.contractNumber, v.startedAt))
        with(v.site) {
            assertEquals(listOf("Smith & Sons", "1 Main St", "Springfield", "IL", "62701"), listOf(customerName, address, city, state, zip))
            assertEquals(listOf("Pat Doe", "555-0100", "555-0101", "pat@example.com", "555-0200"),
                listOf(contacts[0].name, contacts[0].phone, contacts[0].cell, contacts[0].email, contacts[1].phone))
        }
        with(v.unit) {
            assertEquals(listOf("Main UPS", "Acme", "X80", "SN-42", "generic", "HX-12"),
                listOf(nickname, make, model, serialNumber, parameterLayout, battery.model))
            assertEquals(80.0, kva)
            assertEquals(40, battery.totalQuantity)
        }
        assertEquals(listOf("Dana Lee"), v.engineers)
        assertEquals(mapOf("bypass" to "N", "batt_monitor" to "Y"), v.headerFlags)
        assertEquals("62 dB", v.decibelLevel)
        assertEquals(listOf("All clean.", "Strings tested.", "Replace in 2 years."),
            listOf(v.serviceNotes.inspection, v.serviceNotes.batteries, v.serviceNotes.outlook))
        assertEquals("No hot spots, see IR", v.checklist.first { it.itemId == "thermal_scan" }.comment)
        assertEquals("All running", v.checklist.first { it.itemId == "fans" }.comment)
        // The fixture's "event" entry is not among the parameters read back for the generic
        // layout.
        assertEquals(mapOf("in_vll_a" to "480", "in_vll_b" to "481", "in_vll_c" to "479", "out_amps_b" to "52"), v.parameters)
        assertEquals(listOf("A", "B"), v.stringTests.map { it.label })
        assertEquals(listOf(4.0, 0.6), v.stringTests.map { it.referenceImpedanceMilliOhm })
        assertEquals(ReportFixture.visit().stringTests.map { it.jars }, v.stringTests.map { it.jars })
        // a second report from the imported visit patches the carried parameter table in place
        assertEquals(1, v.parameterTablesXml.size)
        // Only in_vll_a changes, and in_vll_b must survive the patched table unchanged.
        val again = roundTrip(v.copy(parameters = v.parameters + ("in_vll_a" to "490"))).visit
        assertEquals("490", again.parameters["in_vll_a"])
        assertEquals("481", again.parameters["in_vll_b"])
    }

    @Test fun menuCodedAndG9000ParametersComeBack() {
        // For these two layouts every given parameter, including "event" and the unit suffixes,
        // must come back exactly.
        for ((layout, params) in listOf(
            "toshiba-4400" to mapOf("m101" to "480", "m201" to "481", "m512" to "On", "meas_total_volts" to "545", "batt_ins_date" to "2021-03"),
            "toshiba-g9000" to mapOf("bypass_volts" to "486V", "output_kw" to "14kW", "batt_op_hms" to "2h 09m", "event" to "Normal"),
        )) {
            val v = roundTrip(ReportFixture.visit(layout, params)).visit
            assertEquals(layout, v.unit.parameterLayout)
            assertEquals(layout, params, v.parameters)
        }
    }

    @Test fun aFileThatIsNotADocxGivesAClearError() {
        val e = assertThrows(IllegalArgumentException::class.java) {
            // Plain text bytes fail as a zip package before any document parsing.
            ReportImporter.import("Visit notes, plain text".toByteArray(), "notes.txt")
        }
        assertTrue(e.message!!.contains("Not a zip package"))
    }
}
