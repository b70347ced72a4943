/*
 * ReportFixture builds one visit with two battery strings, checklist comments, layout parameters,
 * a finding and an infrared photo, and renders it with the default generator; ReportImporterTest
 * reuses both. The main test opens the package with OpcPackage, parses every .xml and .rels part
 * and checks that no "{{" token is left. It then reads the tables, chart captions and workbooks
 * through DocxText and checks values, shading, chart fills and axes, and where the appendix photo
 * sits. Further tests cover escaping of reserved characters and how ReportTokens.formatDate treats
 * stamps and free text.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.legacy.DocxText
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Finding
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.Priority
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A visit with two battery strings, a commented checklist, layout parameters, an outlook and one photo. */
internal object ReportFixture {
    /**
     * Only a few bytes stand for the photo; its 800 by 600 size is given separately.
     */
    val photo = ReportGenerator.ReportImage(byteArrayOf(-1, -40, -1, -32, 1, 2, 3), 800, 600)

    /**
     * Callers can swap the layout and parameter map, as the importer test does for other layouts.
     */
    fun visit(layout: String = "generic", parameters: Map<String, String> = mapOf(
        "in_vll_a" to "480", "in_vll_b" to "481", "in_vll_c" to "479", "out_amps_b" to "52", "event" to "Normal activity",
    )) = Visit(
        id = "v1", unitId = "u1", jobNumber = "12345", contractNumber = "7K2", startedAt = "2024-06-04T09:30",
        engineers = listOf("Dana Lee"), decibelLevel = "62 dB", headerFlags = mapOf("batt_monitor" to "Y", "bypass" to "N"),
        site = Site("Smith & Sons", "1 Main St", "Springfield", "IL", "62701",
            listOf(Contact("Pat Doe", "555-0100", "555-0101", "pat@example.com"), Contact("Sam Roe", "555-0200"))),
        unit = UpsUnit(id = "u1", nickname = "Main UPS", make = "Acme", model = "X80", serialNumber = "SN-42", kva = 80.0,
            parameterLayout = layout, battery = BatterySystem(model = "HX-12", totalQuantity = 40)),
        serviceNotes = ServiceNotes(inspection = "All clean.", batteries = "Strings tested.", outlook = "Replace in 2 years."),
        checklist = listOf(ChecklistEntry("thermal_scan", "No hot spots, see IR"), ChecklistEntry("fans", "All running")),
        parameters = parameters,
        stringTests = listOf(
            StringTest("A", 0, referenceImpedanceMilliOhm = 4.0, jars = listOf(
                JarResult(1, 3.9, 13.5), JarResult(2, 4.1, 13.4), JarResult(3, 5.2, 13.2), JarResult(4, 6.3, 12.9))),
            StringTest("B", 0, referenceImpedanceMilliOhm = 0.6, jars = listOf(
                JarResult(1, 0.5, 2.23), JarResult(2, 0.55, 2.21), JarResult(3, 0.9, 2.19))),
        ),
        photos = listOf(Photo("p1", PhotoKind.INFRARED, "p1.jpg", temperatureC = 41.5)),
        findings = listOf(Finding("Fan noisy", "Bearing worn", Priority.NEXT_VISIT, "F-7", 2)),
    )

    /**
     * The image map is keyed by the Photo id "p1".
     */
    fun docx(v: Visit = visit()): ByteArray = ReportGenerator.default().generate(v, mapOf("p1" to photo))
}

@RunWith(RobolectricTestRunner::class)
class ReportGeneratorTest {

    @Test fun generatesWellFormedReportWithValuesChartsAndAppendix() {
        val pkg = OpcPackage.read(ReportFixture.docx())
        val parser = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
        // Only .xml and .rels parts are parsed, since media and workbooks are not XML text.
        for ((name, bytes) in pkg.parts) if (name.endsWith(".xml") || name.endsWith(".rels")) {
            parser.parse(ByteArrayInputStream(bytes))
            // A leftover "{{" means a template token was never replaced.
            assertFalse(name, bytes.toString(Charsets.UTF_8).contains("{{"))
        }
        val doc = pkg.text("word/document.xml")
        val t = DocxText.read(pkg.toBytes())
        // values stand where their tokens stood
        val header = t.tables[0]
        // The ISO start time 2024-06-04T09:30 is shown as 06/04/2024.
        assertEquals(listOf("Date", "06/04/2024"), header[0].take(2))
        // The nickname follows the customer in parentheses, and city, state and zip join the
        // street on a second line.
        assertEquals(listOf("Customer", "Smith & Sons (Main UPS)", "Address", "1 Main St\nSpringfield, IL 62701"), header[1].take(4))
        assertTrue(t.tables[1][1][0].contains("Batteries: Strings tested.\n\nBattery outlook: Replace in 2 years."))
        val checklist = t.tables.first { it[0][0] == "Service Checklist" }
        assertEquals(23, checklist.size)
        assertTrue(checklist.any { it.take(2) == listOf("Thermal scan", "No hot spots, see IR") })
        val params = t.tables.first { it[0][0] == "System Parameters and Event Log" }
        assertTrue(params.any { it.take(4) == listOf("Input voltage  ph-to-ph", "480", "481", "479") })
        // hand-filled cells are shaded
        val cell = doc.substring(doc.lastIndexOf("<w:tc>", doc.indexOf(">62 dB<")), doc.indexOf(">62 dB<"))
        assertTrue(cell.contains("w:fill=\"${ReportGenerator.MANUAL_FILL}\""))
        // one chart and one workbook per string, 12 V and 2 V scales
        assertEquals(listOf("String A\n\nHX-12 Reference: 4.0m\u2126", "String B\n\nHX-12 Reference: 0.6m\u2126"), t.chartCaptions)
        // Each workbook has one row per jar plus a header: 4 + 1 for string A and 3 + 1 for string
        // B.
        assertEquals(listOf(5, 4), t.chartWorkbooks.map { DocxText.sheetRows(it).size })
        val chart1 = pkg.text("word/charts/chart1.xml")
        // String A has 5.2 (130% of 4.0) and 6.3 (over 150%), so both the warning and the replace
        // fill appear.
        assertTrue(chart1.contains(ChartXml.REPLACE_FILL) && chart1.contains(ChartXml.WARNING_FILL) && chart1.contains("<c:max val=\"9\"/>"))
        assertTrue(pkg.text("word/charts/chart2.xml").contains("<c:max val=\"2.8\"/>"))
        assertTrue(pkg.text("word/charts/_rels/chart2.xml.rels").contains("Microsoft_Excel_Worksheet2.xlsx"))
        // the photo, after the body and before the final section properties
        assertTrue(pkg.has("word/media/appendix1.jpg") && pkg.text("word/_rels/document.xml.rels").contains("media/appendix1.jpg"))
        val embed = doc.indexOf("r:embed=\"rIdAppx1\"")
        // The photo must come after the last string section and before its "Infrared (41.5 °C)"
        // caption and the final section properties.
        assertTrue(embed > doc.indexOf("Reference: 0.6") && embed < doc.indexOf("Infrared (41.5 °C)") && embed < doc.lastIndexOf("<w:sectPr"))
        // The finding line sits between string B's section and the photo.
        assertTrue(doc.indexOf("Next visit: Fan noisy. Bearing worn. Part F-7 x 2") in doc.indexOf("Reference: 0.6")..embed)
    }

    @Test fun reservedCharactersInLabelsFormatsAndNames() {
        // A string label with an ampersand still gives well-formed document XML.
        val v = ReportFixture.visit().let { it.copy(stringTests = listOf(it.stringTests[0].copy(label = "A & B"))) }
        val doc = OpcPackage.read(ReportFixture.docx(v)).part("word/document.xml")
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(doc))
        // A template number format that holds an entity keeps it, escaped once.
        val chart = ChartXml.render("<c:ser><c:tx><c:strRef><c:f>Sheet1!\$B\$1</c:f></c:strRef></c:tx><c:val><c:numRef>" +
            "<c:formatCode>0.0&quot; m&quot;</c:formatCode></c:numRef></c:val></c:ser>", v.stringTests[0])
        assertTrue(chart, chart.contains("<c:formatCode>0.0&quot; m&quot;</c:formatCode>"))
        // A nickname with a slash still names one file in the visit's folder.
        assertEquals("Smith & Sons-Main UPS 2 - 12345-7K2", VisitJson.reportBaseName(v.copy(unit = v.unit.copy(nickname = "Main UPS/2"))))
    }

    @Test fun formatDateReadsStampsAndLeavesOtherTextAlone() {
        // Stamps with or without seconds and zone, and bare dates, become MM/dd/yyyy; empty and
        // free text pass through unchanged.
        assertEquals(listOf("06/04/2024", "06/04/2024", "06/04/2024", "", "next week"),
            listOf("2024-06-04T15:34", "2024-06-04T15:34:00Z", "2024-06-04", "", "next week").map(ReportTokens::formatDate))
    }
}
