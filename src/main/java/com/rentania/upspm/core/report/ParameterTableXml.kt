package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.Visit

/**
 * The generated parameter grid: one `<w:tbl>` titled with the layout's title
 * (which holds "System Parameters", so an import finds the table and the
 * layout again), laid out the way [com.rentania.upspm.core.legacy.ReportImporter]
 * reads it back.
 */
object ParameterTableXml {

    private val menuId = Regex("m\\d{3}")
    private val codePrefix = Regex("^\\d{3} ")

    fun render(visit: Visit): String {
        val layout = visit.unit.parameterLayout
        val values = visit.parameters
        val fields = ParameterLayouts.fields(layout)
        // m### keys the layout has no field for, typed in for this report only.
        val orphans = values.keys.filter { menuId.matches(it) && fields.none { f -> f.id == it } }.sorted()
        val rows = mutableListOf<List<Cell>>()
        val cols: Int
        if (ParameterLayouts.isMenuCoded(layout)) {
            // Menu codes as "code | label | value", two to a row; the other fields as
            // "label | value" rows of their own, so no value is read as a code.
            cols = 6
            val coded = fields.filter { menuId.matches(it.id) }.map { it.id to it.label } +
                orphans.map { it to ParameterLayouts.label(layout, it, visit.parameterLabels) }
            coded.chunked(2).forEach { pair ->
                rows += pair.flatMap { (id, label) ->
                    listOf(Cell(id.drop(1)), Cell(label.replace(codePrefix, "")), Cell(values[id] ?: ""))
                } + List(6 - 3 * pair.size) { Cell("") }
            }
            fields.filterNot { menuId.matches(it.id) }.forEach {
                rows += listOf(Cell(it.label.replace(codePrefix, ""), 2), Cell(values[it.id] ?: "", 4))
            }
        } else {
            // One group of 4 cells per grid label (label, phases a, b, c); each side
            // of the sheet is a column of groups, side by side.
            val grid = ParameterLayouts.labelGrid(layout).distinctBy { it.base }
            val sides = grid.groupBy { it.side }.values.toList()
            cols = 4 * sides.size
            for (i in 0 until sides.maxOf { it.size }) {
                rows += sides.flatMap { side ->
                    val g = side.getOrNull(i) ?: return@flatMap List(4) { Cell("") }
                    listOf(Cell(g.label)) + listOf("a", "b", "c").mapIndexed { p, ph ->
                        Cell(if (p < g.phases) values["${g.base}_$ph"] ?: "" else "")
                    }
                }
            }
            // Fields the grid has no label for (the event log) and the typed-in extras.
            val gridIds = grid.flatMap { g -> listOf("a", "b", "c").take(g.phases).map { "${g.base}_$it" } }.toSet()
            val extras = fields.filter { it.id !in gridIds }.map { it.label to it.id } +
                orphans.map { ParameterLayouts.label(layout, it, visit.parameterLabels) to it }
            extras.forEach { (label, id) -> rows += listOf(Cell(label, 4), Cell(values[id] ?: "", cols - 4)) }
        }
        return buildString {
            append("<w:tbl><w:tblPr><w:tblW w:w=\"5000\" w:type=\"pct\"/><w:tblBorders>")
            for (side in listOf("top", "left", "bottom", "right", "insideH", "insideV"))
                append("<w:$side w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\"/>")
            append("</w:tblBorders></w:tblPr><w:tblGrid>")
            repeat(cols) { append("<w:gridCol w:w=\"${10800 / cols}\"/>") }
            append("</w:tblGrid>")
            append(row(listOf(Cell(ParameterLayouts.title(layout), cols)), bold = true))
            rows.forEach { append(row(it)) }
            append("</w:tbl>")
        }
    }

    private class Cell(val text: String, val span: Int = 1)

    private fun row(cells: List<Cell>, bold: Boolean = false): String = buildString {
        append("<w:tr>")
        for (c in cells) {
            append("<w:tc>")
            if (c.span > 1) append("<w:tcPr><w:gridSpan w:val=\"${c.span}\"/></w:tcPr>")
            append("<w:p>")
            if (c.text.isNotEmpty()) {
                append("<w:r>")
                if (bold) append("<w:rPr><w:b/></w:rPr>")
                append("<w:t>").append(Xml.wordText(c.text)).append("</w:t></w:r>")
            }
            append("</w:p></w:tc>")
        }
        append("</w:tr>")
    }
}
