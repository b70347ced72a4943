package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.Xml

/**
 * Generic reader/writer for the *existing* witness tables inside a legacy
 * job-card base (the rows the engineer updates on site).
 *
 * Every table is enumerated cell-by-cell, and [editableCells] lists the
 * *updatable* ones with a derived label = the text of the nearest label-like
 * cell to the left in the SAME row (when several adjacent value columns
 * follow the label it also appends a column letter, e.g. "High Pulse Limit (B)").
 *
 *  • Only value-like cells are exposed. Header and divider text without a
 *    value is skipped.
 *  • Cells whose text matches a [ParameterLayouts] label are skipped, and in
 *    the first table the layout's own grid positions are excluded as well,
 *    so a field the layout already writes is never listed twice.
 *  • Keys are stable `tbl<i>_r<r>_c<c>` so the string map doesn't collide
 *    and an unchanged value is simply a no-op on patch.
 *
 * [patch] replaces a target cell's text content while keeping the run
 * formatting the base already uses.
 */
object LegacyTables {

    /** One editable value, anchored to its exact grid position. */
    data class TableCell(
        val key: String,     // "tbl<i>_r<r>_c<c>"
        val table: Int,      // table index in document order
        val row: Int,        // row index within table
        val col: Int,        // value-cell column
        val rowLabel: String,// human label shown to the user
        val value: String,   // current text
    )

    // ── low-level parsing ────────────────────────────────────────────────

    fun cellText(cellXml: String): String =
        textRegex.findAll(cellXml)
            .joinToString("") { Xml.unescape(it.groupValues[1]) }
            .trim()

    /** Parse a table's rows into trimmed cell texts: rows → cells → text. */
    fun cellTexts(tableXml: String): List<List<String>> =
        rowRegex.findAll(tableXml).map { r ->
            cellRegex.findAll(r.value).map { cellText(it.value) }.toList()
        }.toList()

    /** Stable key for table [table], row [row], value-cell [col]. */
    fun cellKey(table: Int, row: Int, col: Int) = "tbl${table}_r${row}_c$col"

    private val keyRegex = Regex("""^tbl(\d+)_r(\d+)_c(\d+)$""")

    // ── discovery ────────────────────────────────────────────────────────

    /**
     * Every legacy-base cell the engineer should be able to edit.
     *
     * Rule (same for every table, skipping row 0 and column 0): a non-blank
     * cell is a *value* when it is not itself a layout label, [isValueLike]
     * accepts it, it is not a digit-free cell directly before a numeric one,
     * and [labelFor] finds a label for it that differs from its own text. In
     * the first table the positions of the [ParameterLayouts] grid are
     * excluded. When the value sits in a run of several numeric columns right
     * after its label, the label gets a column letter " (A)".." (C)".
     */
    fun editableCells(tables: List<String>, layout: String): List<TableCell> {
        val out = mutableListOf<TableCell>()
        val layoutLabels = ParameterLayouts.labelGrid(layout).map { norm(it.label) }.toSet()
        for ((ti, tbl) in tables.withIndex()) {
            val cells = cellTexts(tbl)
            // Table 0 gets the same grid exclusion that patch uses, so a grid position is not also
            // listed under a tbl key.
            val boxedExcl = if (ti == 0) ParameterLayouts.gridPositions(cells, layout).keys else emptySet()
            // Starting at column 1 keeps row[c - 1] in range.
            for (r in 1 until cells.size) {
                val row = cells[r]
                var c = 1
                while (c < row.size) {
                    val v = row[c].trim()
                    if (v.isBlank()) { c++; continue }
                    // position owned by the layout grid (first table only)
                    if ((r to c) in boxedExcl) { c++; continue }
                    // text that is itself a layout label is never a value
                    if (norm(v) in layoutLabels) { c++; continue }
                    val left = row[c - 1].trim()
                    // Kotlin binds && tighter than ||, so this is true when the left cell has at
                    // least three letters or is a layout label.
                    val leftIsLabel = left.count { it.isLetter() } >= 3 && norm(left) !in layoutLabels ||
                        norm(left) in layoutLabels
                    if (!isValueLike(v, leftIsLabel)) { c++; continue }
                    // a digit-free cell followed by a numeric one reads as a label, not a value
                    if (v.any { it.isDigit() } == false && (row.getOrNull(c + 1)?.any { it.isDigit() } == true)) {
                        c++; continue
                    }
                    val (label, labelCol) = labelFor(row, c)
                    // A cell is also skipped when the label found for it is the value's own text.
                    if (label.isBlank() || label == v) { c++; continue }
                    // run of value columns right after the label: the value cell itself
                    // plus adjacent non-label cells containing digits
                    val group = mutableListOf<Int>()
                    var j = labelCol + 1
                    while (j < row.size) {
                        val inGroup = j == c ||
                            (row[j].isNotBlank() && norm(row[j]) !in layoutLabels && row[j].any { ch -> ch.isDigit() })
                        if (!inGroup) break
                        group.add(j)
                        j++
                    }
                    // Example: a label in column 1 with numeric cells in columns 2 to 4 and the
                    // value in column 3 gives c - labelCol = 2 and the suffix " (B)". Offsets
                    // beyond 3 get no letter.
                    val col = if (group.size > 1 && c - labelCol in 1..3) " (${'A' + (c - labelCol - 1)})" else ""
                    out += TableCell(cellKey(ti, r, c), ti, r, c, label + col, v)
                    c++
                }
            }
        }
        return out
    }

    /** Alphanumeric-only lowercase form used for lenient label matching. */
    private fun norm(s: String): String = s.lowercase().replace(Regex("[^a-z0-9]"), "")

    // A value is at most 30 characters.
    //  1. With digits: accepted when it carries at most 12 letters.
    //  2. Without digits: accepted only next to a label, when it is at least two
    //     characters, not all-caps, made of letters and " ./-" (up to 20 chars)
    //     and at most two words.
    private fun isValueLike(v: String, leftIsLabel: Boolean): Boolean {
        if (v.length > 30) return false
        // With digits, up to 12 letters are allowed: "1200 rpm" has 3 letters and passes.
        if (v.any { it.isDigit() }) return v.count { it.isLetter() } <= 12
        if (!leftIsLabel) return false
        // Strings with no lowercase letters, including ones with no letters at all, equal their
        // uppercase form and are rejected here.
        if (v.length < 2 || v == v.uppercase()) return false           // single character or all-caps header
        return v.matches(Regex("[A-Za-z][A-Za-z ./-]{0,19}")) && v.split(" ").size <= 2
    }

    /**
     * Nearest cell left of column [c] that reads as a label, with its column.
     * Falls back to the row's first cell.
     */
    private fun labelFor(row: List<String>, c: Int): Pair<String, Int> {
        for (i in c - 1 downTo 0) {
            val t = row[i].trim()
            // a label has letters and either no digits or only a trailing "#<digit>"
            if (t.isNotBlank() && t.any { it.isLetter() } &&
                (!t.any { it.isDigit() } || Regex("#\\s*\\d$").containsMatchIn(t))) {
                return t to i
            }
        }
        // The fallback may be blank. editableCells then skips the cell because its label is blank.
        return row[0].trim() to 0
    }

    // ── in-place patching ────────────────────────────────────────────────

    /**
     * Return [tableXml] with values from [params] written into the cells it
     * defines, keyed by [cellKey]. Operates on raw XML by *replacing the text
     * content of a cell's `<w:t>` runs* via [setCellText], so the rest of the
     * run/cell is untouched. Keys with blank values, and values equal to the
     * cell's current text, are skipped (leaving the historical value in place).
     *
     * [tableIndex] scopes which `tbl<i>_` keys apply to this table, so the
     * caller can patch each table with the full shared [params] map.
     *
     * Cell coordinates are derived from the same [cellTexts] grid [editableCells]
     * uses (so keys line up).
     */
    fun patch(tableXml: String, layout: String, params: Map<String, String>, tableIndex: Int = 0): String {
        // 1. target cells this table: manufacturer grid (table 0) + any tbl<i>_ keys
        val rowsM = rowRegex.findAll(tableXml).toList()
        val cellsM = rowsM.map { cellRegex.findAll(it.value).toList() }
        val cells = cellsM.map { row -> row.map { cellText(it.value) } }
        val targets = LinkedHashMap<Pair<Int, Int>, String>() // (r,c) -> params key
        if (tableIndex == 0 && ParameterLayouts.labelGrid(layout).isNotEmpty()) {
            targets.putAll(ParameterLayouts.gridPositions(cells, layout))
        }
        params.keys.forEach { k ->
            val m = keyRegex.find(k) ?: return@forEach
            val (t, r, c) = m.destructured
            // A tbl key for a position the layout grid already targets replaces the grid's key, so
            // the explicit key's value is written there.
            if (t.toInt() == tableIndex) targets[r.toInt() to c.toInt()] = k
        }
        // The input string is returned as is when no target applies to this table.
        if (targets.isEmpty()) return tableXml

        // 2. replace from the end so earlier string offsets stay valid
        val sb = StringBuilder(tableXml)
        for (r in rowsM.indices.reversed()) {
            // Cells are also visited right to left, so a replacement never shifts the offsets of
            // cells still to be patched in the same row.
            for (c in cellsM[r].indices.reversed()) {
                // Positions outside this table's grid are never visited, so keys pointing past the
                // last row or cell have no effect.
                val key = targets[r to c] ?: continue
                // A grid target whose key is absent from params is skipped.
                val v = params[key]?.trim() ?: continue
                // The comparison is against the trimmed cell text, so a value that differs only in
                // surrounding spaces leaves the cell as it is.
                if (v.isBlank() || v == cells[r][c]) continue
                val cellM = cellsM[r][c]
                // Cell match offsets are relative to the row text the cell regex ran on, so the
                // row's start is added to get an offset into the whole table XML.
                val cellStart = rowsM[r].range.first + cellM.range.first
                val cellEnd = cellStart + cellM.value.length
                sb.replace(cellStart, cellEnd, setCellText(cellM.value, v))
            }
        }
        return sb.toString()
    }

    /**
     * Replace the text content of a single `<w:tc>`'s first `<w:t>` with
     * [value], keeping its run formatting. Later `<w:t>` elements in the cell
     * are removed. If the cell had no `<w:t>`, a run is inserted at the end of
     * its first paragraph, carrying the paragraph mark's `w:rPr` if there is
     * one; a cell without a paragraph is returned unchanged.
     */
    internal fun setCellText(cellXml: String, value: String): String {
        val escaped = Xml.escape(value)
        val runs = textRegex.findAll(cellXml).toList()
        if (runs.isNotEmpty()) {
            // keep the first run (and its opening tag / rPr), drop the rest
            val sb = StringBuilder(cellXml)
            // Runs are rewritten from last to first, so each match range still points at unchanged
            // text when it is replaced.
            for (m in runs.reversed()) {
                val isFirst = m == runs.first()
                val open = m.value.substring(0, m.value.indexOf('>') + 1) // <w:t ...>
                val newRun = if (isFirst) {
                    // Under the OOXML rules a w:t without xml:space="preserve" may lose leading
                    // and trailing spaces, so the attribute is added when the tag lacks it.
                    val withPreserve = if ("xml:space" in open) open
                        else open.dropLast(1) + " xml:space=\"preserve\">"
                    "$withPreserve$escaped</w:t>"
                } else {
                    "" // drop the duplicate text element
                }
                sb.replace(m.range.first, m.range.last + 1, newRun)
            }
            return sb.toString()
        }
        // no <w:t> in the cell: append a run into its first paragraph
        val pEnd = cellXml.indexOf("</w:p>")
        // A cell without a paragraph is returned unchanged.
        if (pEnd < 0) return cellXml
        // Only the part before the first </w:p> is searched. The paragraph mark's run properties
        // are copied so the inserted run carries the same formatting.
        val rPrM = Regex("""<w:pPr>.*?<w:rPr>(.*?)</w:rPr>.*?</w:pPr>""", RegexOption.DOT_MATCHES_ALL)
            .find(cellXml.substring(0, pEnd))?.groupValues?.get(1)
        val rPr = if (rPrM != null) "<w:rPr>$rPrM</w:rPr>" else ""
        val run = "<w:r>$rPr<w:t xml:space=\"preserve\">$escaped</w:t></w:r>"
        return cellXml.substring(0, pEnd) + run + cellXml.substring(pEnd)
    }

    /** False for the layouts whose legacy tables are not carried over. */
    fun printsCarriedTables(layout: String): Boolean = layout !in setOf("toshiba-g9000", "toshiba-4400", "toshiba-1600")

    // ── regexes ──────────────────────────────────────────────────────────
    private val rowRegex = Regex("""<w:tr\b.*?</w:tr>""", RegexOption.DOT_MATCHES_ALL)
    private val cellRegex = Regex("""<w:tc\b.*?</w:tc>""", RegexOption.DOT_MATCHES_ALL)
    private val textRegex = Regex("""<w:t\b[^>]*>(.*?)</w:t>""", RegexOption.DOT_MATCHES_ALL)
    private val runRegex = Regex("""<w:r\b.*?</w:r>""", RegexOption.DOT_MATCHES_ALL)
}
