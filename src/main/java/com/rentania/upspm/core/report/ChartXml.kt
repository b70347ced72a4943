package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.StringTest
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Keeps the template's chart XML in step with the test data.
 *
 * Each series' <c:cat> and <c:val> ranges and caches are rewritten to cover
 * the test's jars. The impedance bars get red/amber fills past the replace and
 * warning lines. The value-axis maximum and the voltage-axis baseline follow
 * the test's readings.
 */
object ChartXml {

    // Bar fills for impedances at or past the warning and replace lines.
    const val WARNING_FILL = "FFC000"
    const val REPLACE_FILL = "FF0000"

    // crossesAt lives only in the template's voltage-axis chart.
    private val crossesAtRegex =
        Regex("""<c:crossesAt val="[^"]*"/>""")

    /**
     * The lines sit at fixed multiples of the reference: a 4.0 mΩ reference puts warning at 5.0
     * and replace at 6.0.
     */
    private const val WARNING_FACTOR = 1.25
    private const val REPLACE_FACTOR = 1.5

    // One <c:ser> is one data series, which is one column of data; we read
    // the column letter from its <c:tx> ref.
    private val serRegex = Regex("""<c:ser>.*?</c:ser>""", RegexOption.DOT_MATCHES_ALL)
    private val catBlock =
        Regex("""<c:cat>.*?</c:cat>""", RegexOption.DOT_MATCHES_ALL)
    private val valBlock =
        Regex("""<c:val>.*?</c:val>""", RegexOption.DOT_MATCHES_ALL)
    private val txColumn =
        Regex("""<c:tx><c:strRef><c:f>Sheet1!\$([A-F])\$1</c:f>""")
    private val formatCode = Regex("""<c:formatCode>([^<]*)</c:formatCode>""")

    /** dPt entries already in the template — replaced wholesale on each render. */
    private val templateDPt =
        Regex("""<c:dPt>.*?</c:dPt>""", RegexOption.DOT_MATCHES_ALL)

    /**
     * The workbook for download: one row per jar with its impedance and
     * voltage, beside the reference, warning and replace lines.
     */
    fun workbook(test: StringTest): ByteArray {
        val ref = test.referenceImpedanceMilliOhm
        val rows = test.jars.map {
            XlsxWriter.Row(
                it.jar, it.impedanceMilliOhm, it.voltage,
                ref, ref * WARNING_FACTOR, ref * REPLACE_FACTOR,
            )
        }
        return XlsxWriter.chartWorkbook(rows)
    }

    fun render(templateChartXml: String, test: StringTest): String {
        val impedances = test.jars.map { it.impedanceMilliOhm }
        val voltages = test.jars.map { it.voltage }

        val ref = test.referenceImpedanceMilliOhm
        val warn = ref * WARNING_FACTOR
        val replace = ref * REPLACE_FACTOR

        // The values each plotted sheet column carries.
        val columns = mapOf(
            'B' to impedances,
            'C' to voltages,
            'E' to List(impedances.size) { warn },
            'F' to List(impedances.size) { replace },
        )

        // col 'A' labels, one "J<jar>" per jar read.
        val catPoints = test.jars.mapIndexed { i, j -> i to "J${j.jar}" }

        var xml = serRegex.replace(templateChartXml) { match ->
            var ser = match.value
            // Series whose title is not a column A–F header, or whose column has no entry in
            // columns, stay exactly as in the template.
            val col = txColumn.find(ser)?.groupValues?.get(1)?.get(0) ?: return@replace ser
            val points = columns[col] ?: return@replace ser

            // Keep the template's number format for the series' values, as text: numRef escapes it again.
            val format = valBlock.find(ser)
                ?.let { formatCode.find(it.value)?.groupValues?.get(1)?.let(Xml::unescape) } ?: "General"
            ser = catBlock.replace(ser) { """<c:cat>${catRef(catPoints)}</c:cat>""" }
            ser = valBlock.replace(ser) { """<c:val>${numRef(col, points, format)}</c:val>""" }

            // Only the impedance series gets per-bar fills. Its dPt indices follow jar order, as
            // the pt indices do.
            if (col == 'B') ser = colourImpedanceBars(ser, impedances, warn, replace)
            ser
        }

        // Plausible reads only: a connected jar with a sane impedance.
        val real = test.jars.filter {
            // A reference at or below zero disables the ten-times-reference check, leaving only
            // the voltage and 100 mΩ limits.
            it.voltage >= 1.0 && it.impedanceMilliOhm < 100.0 &&
                (ref <= 0.0 || it.impedanceMilliOhm <= 10 * ref)
        }

        // Value axis: clear of the replace line and of the highest real read,
        // rounded up to the next half.
        val axisMax = ceil(max(replace * 1.5, 1.1 * (real.maxOfOrNull { it.impedanceMilliOhm } ?: 0.0)) * 2.0) / 2.0
        // Only the first `<c:max val="6"/>` is rewritten, and only if the template holds exactly
        // that text. Example: replace 6.0 and highest real read 8.5 give max(9.0, 9.35), which
        // rounds up to the next half as 9.5.
        xml = xml.replaceFirst("""<c:max val="6"/>""", "<c:max val=\"${XlsxWriter.num(axisMax)}\"/>")

        // Voltage axis: when every read is under 4 V the battery is a 2-Volt
        // one, and the axis scales to that range instead.
        val twoVolt = (voltages.maxOrNull() ?: 12.0) < 4.0
        // Empty voltages count as 12 V, so the axis stays on the 12-Volt range. These replacements
        // are literal and leave the XML unchanged unless the template carries exactly these
        // values.
        if (twoVolt) {
            xml = xml.replace("<c:max val=\"14.4\"/>", "<c:max val=\"2.8\"/>")
                .replace("<c:min val=\"8.4\"/>", "<c:min val=\"1.6\"/>")
                .replace("<c:majorUnit val=\"0.4\"/>", "<c:majorUnit val=\"0.1\"/>")
        }

        // The axes cross just under the lowest real voltage, never below the
        // axis minimum.
        real.minOfOrNull { it.voltage }?.let { minV ->
            val baseline = if (twoVolt) max(1.6, floor((minV - 0.05) * 10.0) / 10.0)
            else max(8.4, floor((minV - 0.3) * 2.0) / 2.0)
            // With no real reads, crossesAt keeps the template's value. Example: 12.6 V gives
            // floor(24.6)/2 = 12.0; 2.12 V gives floor(20.7)/10 = 2.0.
            xml = crossesAtRegex.replace(
                xml, """<c:crossesAt val="${XlsxWriter.num(baseline)}"/>"""
            )
        }
        return xml
    }

    private fun catRef(points: List<Pair<Int, String>>): String = buildString {
        // Row 1 holds headers, so three jars span rows 2 to 4.
        val last = points.size + 1
        append("<c:strRef><c:f>Sheet1!\$A\$2:\$A\$$last</c:f><c:strCache>")
        append("""<c:ptCount val="${points.size}"/>""")
        for ((idx, text) in points) {
            append("""<c:pt idx="$idx"><c:v>$text</c:v></c:pt>""")
        }
        append("</c:strCache></c:strRef>")
    }

    private fun numRef(col: Char, values: List<Double>, formatCode: String): String = buildString {
        // Data starts under the header row, so n values end at row n+1.
        val last = values.size + 1
        append("<c:numRef><c:f>Sheet1!\$$col\$2:\$$col\$$last</c:f>")
        append("<c:numCache><c:formatCode>").append(Xml.escape(formatCode)).append("</c:formatCode>")
        append("""<c:ptCount val="${values.size}"/>""")
        values.forEachIndexed { idx, v ->
            append("""<c:pt idx="$idx"><c:v>${XlsxWriter.num(v)}</c:v></c:pt>""")
        }
        append("</c:numCache></c:numRef>")
    }

    /**
     * Drops the series' existing dPt entries and paints each impedance bar at
     * or past [replace] red and at or past [warning] amber.
     */
    internal fun colourImpedanceBars(
        ser: String,
        impedances: List<Double>,
        warning: Double,
        replace: Double,
    ): String {
        // Template dPt entries are removed even when no bar is flagged, so stale colours never
        // survive.
        val cleaned = templateDPt.replace(ser, "")
        val badAt = impedances.mapIndexed { idx, ohms -> idx to fill(ohms, warning, replace) }
            .filter { it.second != null }
        if (badAt.isEmpty()) return cleaned

        val dPt = badAt.joinToString("") { (idx, color) ->
            """<c:dPt><c:idx val="$idx"/><c:invertIfNegative val="0"/><c:bubble3D val="0"/>""" +
                """<c:spPr><a:solidFill><a:srgbClr val="$color"/></a:solidFill>""" +
                """<a:ln><a:solidFill><a:srgbClr val="$color"/></a:solidFill></a:ln></c:spPr></c:dPt>"""
        }
        // dPt precedes dLbls, trendline, errBars and cat in a <c:ser>, so it
        // goes in before the first of those present.
        return listOf("<c:dLbls>", "<c:trendline>", "<c:errBars>", "<c:cat>")
            .map { Pair(it, cleaned.indexOf(it)) }
            .filter { it.second >= 0 }
            .minByOrNull { it.second }
            ?.let { (_, at) -> cleaned.substring(0, at) + dPt + cleaned.substring(at) }
            ?: cleaned
    }

    /** null leaves the bar unfilled. */
    private fun fill(ohms: Double, warn: Double, replace: Double): String? {
        // The replace line wins over the warning line; a line at zero flags nothing.
        if (replace > 0 && ohms >= replace) return REPLACE_FILL
        // Equal to a line counts as past it. With the replace line checked first, an impedance at
        // 6.0 is red, not amber.
        if (warn > 0 && ohms >= warn) return WARNING_FILL
        return null
    }
}
