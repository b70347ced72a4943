package com.rentania.upspm.core.report

import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Visit
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fills the DOCX template by string substitution over `word/document.xml`.
 * Operations:
 *  - checklist two-column grid is generated from the checklist items;
 *  - the parameter table is replaced by the carried legacy tables (patched
 *    by [LegacyTables.patch]) when the layout prints them, otherwise by the
 *    legacy table XML or a generated grid ([ParameterTableXml]);
 *  - one chart per string test is added;
 *  - the battery section gains a "Battery outlook" note;
 *  - every {{token}} resolves from the visit model; values are XML-escaped,
 *    XML space-preserve is added so spaces survive Word;
 *  - the appendix is rendered and the document properties are scrubbed.
 */
class ReportGenerator(private val template: ByteArray) {

    fun generate(
        visit: Visit,
        photos: Map<String, ReportImage> = emptyMap(),
        signature: ReportImage? = null,
    ): ByteArray {
        val pkg = OpcPackage.read(template)
        var doc = pkg.text(DOCUMENT)

        // Must run before replaceTokens, which blanks every token it has no value for, including
        // the {{ck.*}} placeholders in the template row.
        doc = renderChecklist(doc, visit)
        doc = renderParameterTable(doc, visit)
        doc = renderCharts(doc, visit, pkg)
        doc = renderOutlook(doc, visit)
        // Looks for the MANUAL_TOKENS, so it must run before replaceTokens.
        doc = shadeManualCells(doc)
        // Runs after the checklist, outlook and chart steps because those insert tokens such as
        // {{notes.outlook}}. Only bare <w:t> tags gain xml:space, so tags that already carry
        // attributes keep them and a second pass changes nothing.
        doc = replaceTokens(doc, ReportTokens.from(visit))
            .replace("<w:t>", "<w:t xml:space=\"preserve\">") // exact, idempotent

        // Runs after token substitution and the xml:space pass, so its output is not scanned for
        // tokens and its <w:t> tags are not rewritten.
        doc = Appendix(pkg).render(doc, visit, photos, signature)

        pkg.put(DOCUMENT, doc)
        scrubProperties(pkg)
        return pkg.toBytes()
    }

    /**
     * Adds a "Battery outlook:" paragraph with the text from
     * service_notes.outlook, cloned from the batteries paragraph (same rPr)
     * with a fixed paraId; returns the XML unchanged when no outlook is
     * recorded or no batteries paragraph exists.
     */
    private fun renderOutlook(xml: String, visit: Visit): String {
        val outlook = visit.serviceNotes.outlook
        if (outlook.isBlank()) return xml
        // The \b stops the match at <w:pPr> or <w:proofErr>. The lookahead keeps the match from
        // crossing a </w:p>, so it starts in the paragraph that holds the token. Only the first
        // such paragraph is used.
        val m = batteriesParagraph.find(xml) ?: return xml
        val block = m.value
            .replace(">Batteries:<", ">Battery outlook:<")
            .replace("{{notes.batteries}}", "{{notes.outlook}}")
            .replace(Regex("w14:paraId=\"[^\"]*\""), "w14:paraId=\"5A77100C\"")
        val spacer = "<w:p><w:pPr><w:ind w:left=\"342\"/></w:pPr></w:p>"
        // The spacer and the clone go directly after the batteries paragraph.
        return xml.substring(0, m.range.last + 1) + spacer + block + xml.substring(m.range.last + 1)
    }

    private fun shadeManualCells(xml: String): String {
        var out = xml
        for (token in MANUAL_TOKENS) {
            val at = out.indexOf(token)
            if (at < 0) continue
            val tcStart = maxOf(out.lastIndexOf("<w:tc>", at), out.lastIndexOf("<w:tc ", at))
            if (tcStart < 0) continue
            val tcOpenEnd = out.indexOf('>', tcStart) + 1
            val shd = "<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"$MANUAL_FILL\"/>"
            val prStart = out.indexOf("<w:tcPr>", tcOpenEnd).takeIf { it in tcOpenEnd..<at }
            if (prStart != null) {
                val prEnd = out.indexOf("</w:tcPr>", prStart)
                val pr = out.substring(prStart, prEnd)
                val newPr = if (pr.contains("<w:shd ")) {
                    pr.replace(Regex("<w:shd [^>]*/>"), shd)
                } else {
                    val anchor = listOf("<w:noWrap", "<w:tcMar", "<w:textDirection",
                        "<w:tcFitText", "<w:vAlign", "<w:hideMark")
                        .map { pr.indexOf(it) }.filter { it >= 0 }.minOrNull()
                    if (anchor == null) pr + shd else pr.substring(0, anchor) + shd + pr.substring(anchor)
                }
                out = out.substring(0, prStart) + newPr + out.substring(prEnd)
            } else {
                out = out.substring(0, tcOpenEnd) + "<w:tcPr>" + shd + "</w:tcPr>" + out.substring(tcOpenEnd)
            }
        }
        return out
    }

    /** {{token}} → XML-escaped same-visit value; unknown tokens render blank. */
    private fun replaceTokens(xml: String, values: Map<String, String>): String =
        TOKEN.replace(xml) { match ->
            val key = match.groupValues[1]
            values[key]?.let(Xml::wordText) ?: ""
        }

    private fun renderChecklist(xml: String, visit: Visit): String {
        // If the token is missing, indexOf gives -1 and lastIndexOf also gives -1, so the XML is
        // returned unchanged. Only a row tag carrying attributes ("<w:tr ") is found.
        val rowStart = xml.lastIndexOf("<w:tr ", xml.indexOf("{{ck.left.text}}"))
        if (rowStart < 0) return xml
        val rowEnd = xml.indexOf("</w:tr>", rowStart) + "</w:tr>".length
        val template = xml.substring(rowStart, rowEnd)
        // If an itemId repeats, the last comment wins.
        val comments = visit.checklist.associate { it.itemId to it.comment }
        val left = Checklist.items.filter { it.column == 1 }
        val right = Checklist.items.filter { it.column == 2 }
        val rows = buildString {
            // The row count is the longer column's size: 7 left and 5 right items give 7 rows, and
            // the last 2 have blank right cells.
            for (i in 0 until maxOf(left.size, right.size)) {
                val l = left.getOrNull(i)
                val r = right.getOrNull(i)
                append(
                    template
                        .replace("{{ck.left.text}}", Xml.wordText(l?.text ?: ""))
                        .replace("{{ck.left.comment}}", Xml.wordText(l?.let { comments[it.id] } ?: ""))
                        .replace("{{ck.right.text}}", Xml.wordText(r?.text ?: ""))
                        .replace("{{ck.right.comment}}", Xml.wordText(r?.let { comments[it.id] } ?: "")),
                )
            }
        }
        return xml.substring(0, rowStart) + rows + xml.substring(rowEnd)
    }

    /**
     * Replaces the parameter table: layouts that print carried tables get
     * the carried (or legacy) table XML patched per table; otherwise the
     * legacy table XML is used when no parameters were entered, and a
     * generated grid ([ParameterTableXml]) in all other cases.
     */
    private fun renderParameterTable(xml: String, visit: Visit): String {
        val layout = visit.unit.parameterLayout
        // The toshiba-g9000 template keeps its own grid.
        if (layout == "toshiba-g9000") return xml
        val tok = xml.indexOf("{{p.layout_title}}").takeIf { it >= 0 } ?: return xml
        // The table runs from the last "<w:tbl>" before the title token to the first "</w:tbl>"
        // after it. If any of these is missing, the XML is left unchanged.
        val start = xml.lastIndexOf("<w:tbl>", tok).takeIf { it >= 0 } ?: return xml
        val end = xml.indexOf("</w:tbl>", tok).takeIf { it >= 0 }?.plus("</w:tbl>".length) ?: return xml
        val carried = visit.parameterTablesXml
            .ifEmpty { visit.legacyParameterTableXml.takeIf { it.isNotBlank() }?.let(::listOf) ?: emptyList() }
        val xmlOut = if (carried.isNotEmpty() && LegacyTables.printsCarriedTables(layout)) {
            // The index lets patch tell the carried tables apart. The spacing paragraph keeps
            // consecutive tables separate.
            carried.mapIndexed { i, xml -> LegacyTables.patch(xml, layout, visit.parameters, i) }
                .joinToString("<w:p><w:pPr><w:spacing w:before=\"120\" w:after=\"120\"/></w:pPr></w:p>")
        } else if (visit.parameters.values.none { it.isNotBlank() } &&
            visit.legacyParameterTableXml.isNotBlank()) {
            // Nothing entered: fall back to the legacy table XML.
            visit.legacyParameterTableXml
        } else ParameterTableXml.render(visit)
        return xml.substring(0, start) + xmlOut + xml.substring(end)
    }

    /**
     * One chart per string test: the first reuses chart1 and its rels Id;
     * each further string gets a copy of the chart1 XML, its own workbook
     * part, chart rels, content-type override and relationship Id. The
     * chart paragraph gets the string label, the unit's battery model
     * (when recorded) before the reference caption, and the reference
     * impedance.
     */
    private fun renderCharts(xml: String, visit: Visit, pkg: OpcPackage): String {
        val beginTok = xml.indexOf("{{chart.begin}}").takeIf { it >= 0 } ?: return xml
        val blockStart = xml.lastIndexOf("<w:p ", beginTok)
        val blockEnd = xml.indexOf("</w:p>", xml.indexOf("{{chart.end}}", beginTok)) + "</w:p>".length
        val paragraph = xml.substring(blockStart, blockEnd)

        var rels = pkg.text(RELS)
        // The first chart reuses the relationship Id already in the placeholder's drawing, falling
        // back to rId8 when none is found.
        val existingRid = Regex("r:id=\"(rId\\d+)\"").find(paragraph)?.groupValues?.get(1) ?: "rId8"
        val chart1 = pkg.text("word/charts/chart1.xml")
        val chartRels = pkg.text("word/charts/_rels/chart1.xml.rels")
        var contentTypes = pkg.text("[Content_Types].xml")

        var block = ""
        for ((index, test) in visit.stringTests.withIndex()) {
            val n = index + 1
            val partName = "word/charts/chart$n.xml"
            // n = 1 keeps the template's Microsoft_Excel_Worksheet.xlsx, and n = 3 gives
            // Microsoft_Excel_Worksheet3.xlsx. Copies of chart1's rels are repointed from the
            // unsuffixed name.
            val workbookName = "Microsoft_Excel_Worksheet${if (n == 1) "" else n}.xlsx"
            val rid = if (n == 1) existingRid else "rIdChart$n"
            pkg.put(partName, ChartXml.render(chart1, test))
            pkg.put("word/embeddings/$workbookName", ChartXml.workbook(test))
            // Chart 1's rels, content-type override and document relationship already exist in the
            // template. Only later charts add them.
            if (n > 1) {
                pkg.put("word/charts/_rels/chart$n.xml.rels",
                    chartRels.replace("Microsoft_Excel_Worksheet.xlsx", workbookName))
                contentTypes = contentTypes.replace("</Types>",
                    "<Override PartName=\"/$partName\" ContentType=\"application/vnd.openxmlformats-officedocument.drawingml.chart+xml\"/></Types>")
                rels = rels.replace("</Relationships>",
                    "<Relationship Id=\"$rid\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart\" Target=\"charts/chart$n.xml\"/></Relationships>")
            }
            // The battery model is prefixed while the literal "Reference: {{chart.reference}}" is
            // still present. Substituting the reference first would leave nothing for that step to
            // match.
            block += paragraph
                .replace("{{chart.begin}}", "")
                .replace("{{chart.end}}", "")
                .replace("{{chart.label}}", Xml.escape(test.label))
                .let { xml ->
                    // The battery model, when recorded, goes in front of the reference caption.
                    val model = visit.unit.battery.model.trim()
                    val prefix = if (model.isBlank()) "" else Xml.escape(model) + " "
                    xml.replace("Reference: {{chart.reference}}", prefix + "Reference: {{chart.reference}}")
                }
                .replace("{{chart.reference}}",
                    String.format(Locale.US, "%.1fm\u2126", test.referenceImpedanceMilliOhm))
                .replace("r:id=\"$existingRid\"", "r:id=\"$rid\"")
                .replace(Regex("<wp:docPr id=\"\\d+\" name=\"[^\"]*\""),
                    "<wp:docPr id=\"${1000 + n}\" name=\"Chart String ${Xml.escape(test.label)}\"")
        }
        pkg.put(RELS, rels)
        pkg.put("[Content_Types].xml", contentTypes)
        // No strings → drop the chart placeholder paragraph entirely.
        if (visit.stringTests.isEmpty()) block = ""
        return xml.substring(0, blockStart) + block + xml.substring(blockEnd)
    }

    /**
     * Replaces the author fields with the brand, sets the created/modified
     * times to now (UTC), sets the title and blanks the subject.
     */
    private fun scrubProperties(pkg: OpcPackage) {
        // Templates without core properties are left untouched.
        if (!pkg.has(PROPS)) return
        // Gives seconds precision with a literal Z, e.g. 2000-01-01T12:00:00Z.
        val now = ZonedDateTime.now(ZoneOffset.UTC)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))
        // The $1 group keeps attributes on created and modified, such as xsi:type.
        val core = pkg.text(PROPS)
            .replace(Regex("<dc:creator>[^<]*</dc:creator>"), "<dc:creator>$BRAND</dc:creator>")
            .replace(Regex("<cp:lastModifiedBy>[^<]*</cp:lastModifiedBy>"), "<cp:lastModifiedBy>$BRAND</cp:lastModifiedBy>")
            .replace(Regex("<dcterms:created([^>]*)>[^<]*</dcterms:created>"), "<dcterms:created$1>$now</dcterms:created>")
            .replace(Regex("<dcterms:modified([^>]*)>[^<]*</dcterms:modified>"), "<dcterms:modified$1>$now</dcterms:modified>")
            .replace(Regex("<dc:title>[^<]*</dc:title>"), "<dc:title>UPS Service Report</dc:title>")
            .replace(Regex("<dc:subject>[^<]*</dc:subject>"), "<dc:subject></dc:subject>")
        pkg.put(PROPS, core)
    }

    /** An image's bytes with its pixel size and content type. */
    class ReportImage(
        val bytes: ByteArray,
        val widthPx: Int,
        val heightPx: Int,
        /** image/jpeg or image/png. */
        val contentType: String = "image/jpeg",
    ) {
        /**
         * Any content type other than image/png is treated as jpg.
         */
        val extension: String get() = if (contentType == "image/png") "png" else "jpg"
    }

    companion object {
        /** Template tokens in cells filled by hand on site (light green shading). */
        val MANUAL_TOKENS = listOf("{{visit.decibel}}", "{{flags.batt_monitor}}")
        const val MANUAL_FILL = "C6EFCE"

        /**
         * Loads the bundled template; a missing resource is a misconfigured
         * build, so this fails loudly.
         */
        fun default(): ReportGenerator {
            // The leading slash resolves from the classpath root.
            val bytes = ReportGenerator::class.java.getResourceAsStream("/templates/service-report.docx")?.use { it.readBytes() }
                ?: error("service-report.docx template missing from resources")
            return ReportGenerator(bytes)
        }

        private const val DOCUMENT = "word/document.xml"
        private const val RELS = "word/_rels/document.xml.rels"
        private const val PROPS = "docProps/core.xml"
        // Author name written into the document properties.
        private const val BRAND = "Example Vendor"
        /**
         * Only lowercase letters, digits, "_" and "." match, so a placeholder with other
         * characters stays in the output.
         */
        private val TOKEN = Regex("\\{\\{([a-z0-9_.]+)\\}\\}")
        private val batteriesParagraph =
            Regex("<w:p\\b[^>]*>(?:(?!</w:p>).)*?\\{\\{notes\\.batteries\\}\\}.*?</w:p>", RegexOption.DOT_MATCHES_ALL)
    }
}
