package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.OpcPackage
import com.rentania.upspm.core.report.Xml
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Text extraction from Word DOCX (with tracked changes resolved to their *final*
 * state, i.e. accepted) and from Excel XLSX (sheet rows, e.g. of the embedded
 * chart workbooks).
 */
class DocxText private constructor(
    /** Resolved body tables, in document order. Each = rows of cell strings. */
    val tables: List<List<List<String>>>,
    /** Resolved paragraphs (body order), tracked changes accepted. */
    val paragraphs: List<String>,
    /** Embedded xlsx of each chart, in chart order. */
    val chartWorkbooks: List<ByteArray>,
    /** Text of each body paragraph that holds a chart, in body order. */
    val chartCaptions: List<String>,
    /** The resolved document.xml, for full-body searches. */
    val cleanXml: String,
) {
    /** Raw `<w:tbl>` XML blocks whose first row's text contains [marker]. */
    fun tableXmlsTitled(marker: String): List<String> {
        val out = mutableListOf<String>()
        var f = 0
        while (true) {
            val s = cleanXml.indexOf("<w:tbl>", f)
            if (s < 0) return out
            val e = cleanXml.indexOf("</w:tbl>", s)
            if (e < 0) return out
            // Adding 8, the length of "</w:tbl>", keeps the closing tag in the block.
            val t = cleanXml.substring(s, e + 8)
            val headEnd = t.indexOf("</w:tr>")
            // Only the first row is tested; a table with no `</w:tr>` is tested whole.
            val head = t.substring(0, if (headEnd >= 0) headEnd else t.length)
            // Tags are stripped so that a marker split across several runs still matches.
            if (head.replace(Regex("<[^>]+>"), "").contains(marker)) out += t
            f = e + 1
        }
    }

    /** First raw `<w:tbl>` XML whose text contains [marker], else null. */
    fun tableXmlContaining(marker: String): String? {
        var f = 0
        while (true) {
            val s = cleanXml.indexOf("<w:tbl>", f)
            if (s < 0) return null
            val e = cleanXml.indexOf("</w:tbl>", s)
            if (e < 0) return null
            val t = cleanXml.substring(s, e + 8)
            if (t.replace(Regex("<[^>]+>"), "").contains(marker)) return t
            f = e + 1
        }
    }

    companion object {
        private const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

        /** Read a .docx and resolve it to its *final* (accepted) state. */
        fun read(docx: ByteArray): DocxText {
            val pkg = OpcPackage.read(docx)
            val raw = pkg.text("word/document.xml")

            // Resolve tracked changes to the accepted state: drop deleted/moved-out
            // content and keep inserted/moved-in content, by stripping the change
            // markup (empty change markers, <w:del>/<w:moveFrom> ranges, and the
            // change-tracking wrappers) rather than rebuilding runs.
            var x = raw
            // Self-closing markers go first; otherwise the range patterns below could open on
            // `<w:del .../>` and swallow everything up to a later `</w:del>`.
            x = x.replace(Regex("<w:(del|ins|moveFrom|moveTo)\\b[^>]*/>"), "")
            // The lazy match ends each range at the nearest closing tag. `\b` keeps `<w:delText>`
            // from matching on its own, and DOT_MATCHES_ALL lets a range span lines.
            x = x.replace(Regex("<w:del\\b[^>]*>.*?</w:del>", RegexOption.DOT_MATCHES_ALL), "")
            x = x.replace(Regex("<w:moveFrom\\b[^>]*>.*?</w:moveFrom>", RegexOption.DOT_MATCHES_ALL), "")
            // Only the wrapper tags go, so inserted text stays. `\b` leaves look-alike tags such
            // as `<w:insideH>` alone.
            x = x.replace(Regex("</?w:ins\\b[^>]*>"), "")
            x = x.replace(Regex("</?w:moveTo\\b[^>]*>"), "")

            val dbf = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                // Never resolve external entities or DTDs from document content.
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                isXIncludeAware = false
            }
            val doc = dbf.newDocumentBuilder()
                .parse(ByteArrayInputStream(x.toByteArray(Charsets.UTF_8)))
            // Throws if the document has no `w:body`.
            val body = doc.getElementsByTagNameNS(W, "body").item(0) as Element

            val tables = mutableListOf<List<List<String>>>()
            val paragraphs = mutableListOf<String>()
            val chartCaptions = mutableListOf<String>()
            var c = body.firstChild
            while (c != null) {
                // Only direct children of the body are read, so paragraphs inside tables appear in
                // tables, not in paragraphs.
                if (c is Element && c.namespaceURI == W) {
                    when (c.localName) {
                        "tbl" -> tables.add(readTable(c))
                        "p" -> {
                            val t = paragraphText(c)
                            paragraphs.add(t)
                            // The caption is the paragraph's own text, and drawings add none, so
                            // it is often empty.
                            if (hasChart(c)) chartCaptions.add(t)
                        }
                    }
                }
                c = c.nextSibling
            }

            // Embedded chart workbooks, in chart order, via the document rels.
            val rels = pkg.text("word/_rels/document.xml.rels")
            // This reads the resolved XML, so charts inside deleted or moved-out content are not
            // counted.
            val chartOrder = Regex("<c:chart [^>]*r:id=\"([^\"]+)\"")
                .findAll(x).map { it.groupValues[1] }.toList()
            // Charts whose parts can't be resolved are dropped, so chartWorkbooks can be shorter
            // than chartCaptions, and their indexes need not line up.
            val charts = chartOrder.mapNotNull { rid ->
                val target = Regex("Id=\"$rid\"[^>]*Target=\"([^\"]+)\"").find(rels)?.groupValues?.get(1)
                    ?: Regex("Target=\"([^\"]+)\"[^>]*Id=\"$rid\"").find(rels)?.groupValues?.get(1)
                    ?: return@mapNotNull null
                // "charts/chart1.xml" and "/word/charts/chart1.xml" both become
                // "word/charts/chart1.xml".
                val chartPart = "word/" + target.removePrefix("/word/").removePrefix("word/")
                // For example, "word/charts/chart1.xml" gives "word/charts/_rels/chart1.xml.rels".
                val chartRels = "word/charts/_rels/" + chartPart.substringAfterLast('/') + ".rels"
                if (!pkg.has(chartRels)) return@mapNotNull null
                val embTarget = Regex("Target=\"([^\"]*embeddings/[^\"]+)\"")
                    .find(pkg.text(chartRels))?.groupValues?.get(1) ?: return@mapNotNull null
                // A target like "../embeddings/x.xlsx" resolves to "word/embeddings/x.xlsx".
                val part = "word/" + embTarget.removePrefix("../")
                if (pkg.has(part)) pkg.part(part) else null
            }
            return DocxText(tables, paragraphs, charts, chartCaptions, x)
        }

        private fun readTable(tbl: Element): List<List<String>> {
            val rows = mutableListOf<List<String>>()
            var r = tbl.firstChild
            while (r != null) {
                if (r is Element && r.localName == "tr" && r.namespaceURI == W) {
                    val cells = mutableListOf<String>()
                    var td = r.firstChild
                    while (td != null) {
                        if (td is Element && td.localName == "tc" && td.namespaceURI == W)
                            cells.add(cellText(td))
                        td = td.nextSibling
                    }
                    rows.add(cells)
                }
                r = r.nextSibling
            }
            return rows
        }

        private fun cellText(tc: Element): String {
            val parts = mutableListOf<String>()
            var p = tc.firstChild
            while (p != null) {
                if (p is Element && p.localName == "p" && p.namespaceURI == W)
                    parts.add(paragraphText(p))
                p = p.nextSibling
            }
            // The cell's paragraphs are joined with newlines; empty cells give "".
            return parts.joinToString("\n").trim()
        }

        /** Concatenate all <w:t> runs under a paragraph (tabs as '\t', line breaks as '\n'). */
        private fun paragraphText(p: Element): String {
            val sb = StringBuilder()
            fun walk(n: Node) {
                if (n is Element && n.namespaceURI == W) {
                    when (n.localName) {
                        "t" -> sb.append(n.textContent)
                        "tab" -> sb.append('\t')
                        "br", "cr" -> sb.append('\n')
                        "drawing", "pict" -> return // images are not text
                    }
                }
                var k = n.firstChild
                while (k != null) { walk(k); k = k.nextSibling }
            }
            walk(p)
            return sb.toString().trim()
        }

        private fun hasChart(p: Element): Boolean =
            p.getElementsByTagNameNS(
                "http://schemas.openxmlformats.org/drawingml/2006/chart", "chart",
            ).length > 0

        /** Rows of the first worksheet of an xlsx, each a map of column letters to cell text. */
        fun sheetRows(xlsx: ByteArray): List<Map<String, String>> {
            val pkg = OpcPackage.read(xlsx)
            val ss = if (pkg.has("xl/sharedStrings.xml"))
                // Rich-text entries join all of their `<t>` runs into one string.
                Regex("<si>(.*?)</si>", RegexOption.DOT_MATCHES_ALL)
                    .findAll(pkg.text("xl/sharedStrings.xml"))
                    .map { it.groupValues[1]
                        .let { s -> Regex("<t[^>]*>([^<]*)</t>").findAll(s).joinToString("") { Xml.unescape(it.groupValues[1]) } } }
                    .toList()
            else emptyList()
            // This takes the first matching key in pkg.parts, which may not be sheet1.
            val sheetPart = pkg.parts.keys.firstOrNull { it.startsWith("xl/worksheets/sheet") } ?: return emptyList()
            val sheet = pkg.text(sheetPart)
            val rows = Regex("<row [^>]*>(.*?)</row>", RegexOption.DOT_MATCHES_ALL).findAll(sheet)
            return rows.map { rm ->
                val cells = LinkedHashMap<String, String>()
                // Row digits are dropped and only the column letters are kept, so the map is keyed
                // by column.
                for (c in Regex("<c r=\"([A-Z]+)\\d+\"([^>]*?)(?:/>|>(.*?)</c>)", RegexOption.DOT_MATCHES_ALL)
                    .findAll(rm.groupValues[1])) {
                    val col = c.groupValues[1]
                    val attrs = c.groupValues[2]
                    val inner = c.groupValues[3]
                    val v = Regex("<v>([^<]*)</v>").find(inner)?.groupValues?.get(1)?.let(Xml::unescape)
                    val text = Regex("<is>.*?<t[^>]*>([^<]*)</t>", RegexOption.DOT_MATCHES_ALL)
                        .find(inner)?.groupValues?.get(1)?.let(Xml::unescape)
                    val value = when {
                        // Inline string text takes precedence over any `<v>`.
                        text != null -> text                       // inlineStr
                        // A shared-string index that is non-numeric or out of range falls back to
                        // the raw `<v>` text.
                        v != null && attrs.contains("t=\"s\"") -> ss.getOrNull(v.toIntOrNull() ?: -1) ?: v
                        else -> v ?: ""
                    }
                    cells[col] = value
                }
                cells
            }.toList()
        }
    }
}
