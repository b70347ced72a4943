/*
 * Defines per-machine UPS parameter layouts, selected by string keys such as "eaton-blade", plus a
 * title for each key. Row definitions (GenericRow) are expanded into flat ParameterField lists
 * with per-phase ids like "base_a", "base_b" and "base_c". Menu-coded Toshiba lists instead use
 * "m" plus the menu number. gridPositions reads a scanned sheet as rows of cell text, matches
 * cells against labelGrid rows and returns the same ids for the value cells, so scanned values
 * line up with the form fields. Unknown keys fall back to the generic layout in fields, labelGrid
 * and title.
 */
package com.rentania.upspm.core.report

// Machine-specific UPS form parameters.
// Menu-coded Toshiba pages use fields(); non-code label boxes use labelGrid().

object ParameterLayouts {

    /**
     * Side numbers here pick the group names used in mge8000: 1 is Voltage, 2 is Amperage and 3 is
     * Watts / frequency. Every row keeps the default occurrence 1 and 3 phases.
     */
    val mge8000Rows: List<GenericRow> = listOf(
        GenericRow("byp_vln", "Bypass (ph-N)", 1), GenericRow("byp_vll", "Bypass (ph-ph)", 1),
        GenericRow("load_vln", "Load (ph-N)", 1), GenericRow("load_vll", "Load (ph-ph)", 1),
        GenericRow("byp_amps", "Bypass", 2), GenericRow("load_amps", "Load current", 2),
        GenericRow("load_i_pct", "Load I / I(N)", 2), GenericRow("crest", "Crest Factor", 2),
        GenericRow("in_byp_hz", "Input BYP", 3), GenericRow("load_kw", "Load kW", 3),
        GenericRow("load_p_pct", "Load P / P(N)", 3), GenericRow("load_kva", "Load kVA", 3),
        GenericRow("p_total_kw", "P. Total kW", 3), GenericRow("p_total_kva", "P. Total kVA", 3),
        GenericRow("pf", "PF", 3)
    )
    /**
     * Always expands each row into three fields and ignores phases, e.g. "byp_vln" gives byp_vln_a
     * labelled "Bypass (ph-N) (A)" through byp_vln_c, so 15 rows give 45 fields.
     */
    private val mge8000 = mge8000Rows.flatMap { r ->
        val group = when (r.side) { 1 -> "Voltage"; 2 -> "Amperage"; else -> "Watts / frequency" }
        listOf("a", "b", "c").map { p -> ParameterField("${r.base}_$p", "${r.label} (${p.uppercase()})", group) }
    }

    // Eaton Blade page: modules 3, 2, 1 repeat the same labels, told apart by occurrence.
    val eatonBladeRows: List<GenericRow> = buildList {
        // withIndex pairs modules 3, 2, 1 with occ 1, 2, 3. So on the sheet, the first "Output
        // Frequency" label (in row-major order) belongs to module 3 and the third belongs to
        // module 1.
        for ((idx, m) in listOf(3, 2, 1).withIndex()) {
            val occ = idx + 1
            // L-N rows carry the module number in their label, so they need no occurrence number.
            add(GenericRow("out_vln_m$m", "Output Voltage L-N #$m", 1))
            // Kept by gridPositions only when the sheet has an L-N label for this module; the L-L
            // label then maps to out_vll.
            add(GenericRow("out_vll_m$m", "Output Voltage L-L #$m", 1, occurrence = 1, onlyIfPresent = "Output Voltage L-N #$m"))
            // Complement of the previous row: with no L-N label on the sheet, the first L-L label
            // is read as the L-N value. The filter keeps exactly one of these two occurrence-1
            // rows, so the lookup by occurrence is never ambiguous.
            add(GenericRow("out_vln_m$m", "Output Voltage L-L #$m", 1, occurrence = 1, onlyIfMissing = "Output Voltage L-N #$m"))
            // When L-N is missing, the second L-L label for this module holds the real L-L values.
            add(GenericRow("out_vll_m$m", "Output Voltage L-L #$m", 1, occurrence = 2, onlyIfMissing = "Output Voltage L-N #$m"))
            add(GenericRow("out_amps_m$m", "Output Current #$m", 1))
            // phases = 1 maps only the first cell after the label and gives a single field with no
            // phase suffix.
            add(GenericRow("out_hz_m$m", "Output Frequency", 1, occurrence = occ, phases = 1))
            add(GenericRow("out_kw_m$m", "Output Power KW", 1, occurrence = occ))
            add(GenericRow("out_kva_m$m", "Output Power KVA", 1, occurrence = occ))
            add(GenericRow("out_pf_m$m", "Output power factor", 1, occurrence = occ, phases = 1))
            add(GenericRow("in_vln_m$m", "Input Voltage L-N #$m", 2))
            add(GenericRow("in_vll_m$m", "Input Voltage L-L #$m", 2))
            add(GenericRow("in_amps_m$m", "Input Current #$m", 2))
        }
        // These rows follow the loop once, not per module, so their labels occur once and keep the
        // default occurrence 1.
        add(GenericRow("in_hz", "Input Frequency", 2, phases = 1))
        add(GenericRow("outlet_v", "Outlet Voltage", 2))
        add(GenericRow("outlet_amps", "Outlet Current", 2))
        add(GenericRow("outlet_kw", "Outlet Power KW", 2))
        add(GenericRow("outlet_kva", "Outlet Power KVA", 2))
        add(GenericRow("outlet_hz", "Outlet Frequency", 2, phases = 1))
        add(GenericRow("par_kw", "Parallel Units KW", 2))
        add(GenericRow("par_total", "Parallel Total", 2, phases = 1))
        add(GenericRow("batt_volts", "Battery Voltage", 3, phases = 1))
        add(GenericRow("batt_amps", "Battery Current", 3, phases = 1))
        add(GenericRow("batt_runtime", "Battery Runtime", 3, phases = 1))
    }
    /**
     * distinctBy keeps the first row for each base, so the conditional rows that reuse out_vln and
     * out_vll add no extra fields. Each module yields 10 field bases from its 12 rows.
     */
    private val eatonBlade = eatonBladeRows.distinctBy { it.base }.flatMap { r ->
        val group = when (r.side) { 1 -> "Output"; 2 -> "Input / outlet"; else -> "Battery" }
        // take(phases) limits single-reading rows to the "_a" id with the plain label, e.g.
        // out_hz_m3_a labelled "Output Frequency". The three modules' frequency fields therefore
        // share one label text and differ only by id.
        listOf("a", "b", "c").take(r.phases).map { p ->
            ParameterField("${r.base}_$p", if (r.phases == 1) r.label else "${r.label} (${p.uppercase()})", group)
        }
    } + ParameterField("event", "Event log summary", "Logs", "Normal outages and battery tests.")

    // Generic side-sectioned sheet: side 1 = input/battery, side 2 = output.
    val genericRows: List<GenericRow> = listOf(
        GenericRow("in_vll", "Input voltage  ph-to-ph", 1), GenericRow("out_vll", "Output voltage  ph-to-ph", 2),
        GenericRow("in_vln", "Input voltage  ph-to-N", 1),  GenericRow("out_vln", "Output voltage  ph-to-N", 2),
        GenericRow("in_amps", "Input Current", 1),          GenericRow("out_amps", "Output current  RMS", 2),
        GenericRow("byp_vll", "Bypass voltage  ph-to-ph", 1), GenericRow("out_amps_peak", "Output current  peak", 2),
        GenericRow("byp_vln", "Bypass voltage  ph-to-N", 1), GenericRow("out_load_percent", "% LOAD", 2),
        GenericRow("in_kva", "Input kVA", 1),               GenericRow("out_kva", "Output kVA", 2),
        GenericRow("in_kw", "Input kW", 1),                 GenericRow("out_kw", "Output kW", 2),
        GenericRow("in_pf", "Input Power Factor", 1),       GenericRow("out_kvar", "Output kVAR", 2),
        GenericRow("batt_volts", "BATTERY voltage", 1),     GenericRow("out_pf", "Output Power Factor", 2),
        GenericRow("dc_bus", "DC BUS voltage", 1),          GenericRow("out_crest", "Output Current Crest/Pk Factor", 2),
        GenericRow("rect_amps", "Rectifier Current", 1),    GenericRow("decibel", "Decibel Level", 2),
        GenericRow("ripple", "Ripple Current per string", 1)
    )
    /**
     * Side 1 maps to "Input / battery" and any other side to "Output". All 21 rows expand to three
     * phases, giving 63 fields before the appended event field.
     */
    private val generic = genericRows.flatMap { r ->
        listOf("a", "b", "c").map { p ->
            ParameterField("${r.base}_$p", "${r.label} (${p.uppercase()})", if (r.side == 1) "Input / battery" else "Output")
        }
    } + ParameterField("event", "Event log summary", "Logs", "Normal activity")

    /**
     * Ids are "m" followed by the menu code, and labels start with that code, which is the same
     * shape that label() builds for unknown menu ids.
     */
    private val toshiba1600 = listOf(
        ParameterField("m101", "101 Input Voltage", "Input"), ParameterField("m102", "102 Input Current", "Input"), ParameterField("m103", "103 Input Frequency", "Input"),
        ParameterField("m201", "201 Output Voltage", "Output"), ParameterField("m202", "202 Output Current", "Output"), ParameterField("m203", "203 Output Frequency", "Output"), ParameterField("m204", "204 Output Power", "Output"), ParameterField("m205", "205 Load %", "Output"),
        ParameterField("m301", "301 Bypass Voltage", "Bypass"), ParameterField("m303", "303 Bypass Frequency", "Bypass"),
        ParameterField("m501", "501 Battery Voltage", "Battery", "290 Vdc"), ParameterField("m503", "503 Discharge Current", "Battery", "7.9 Adc"), ParameterField("m505", "505 Battery Runtime", "Battery", "157 Min"), ParameterField("m506", "506 Charger Status", "Battery", "Normal"), ParameterField("m508", "508 Cal Battery Vsd", "Battery", "227 Vdc"), ParameterField("m547", "547 Cal LB Level", "Battery", "259 Vdc"),
        ParameterField("event", "Records", "Logs", "Normal activity")
    )

    /**
     * Builds a menu-coded field with no fourth argument, e.g. f(101, "Voltage (AB)", "Input")
     * gives id "m101" and label "101 Voltage (AB)".
     */
    private fun f(code: Int, label: String, group: String) = ParameterField("m$code", "$code $label", group)
    /**
     * Mostly menu-coded entries, followed by a few fields with plain named ids for measured
     * battery values and record reviews.
     */
    private val toshiba4400 = listOf(
        f(101, "Voltage (AB)", "Input"), f(102, "Voltage (BC)", "Input"), f(103, "Voltage (CA)", "Input"), f(104, "Voltage (AN)", "Input"), f(105, "Voltage (BN)", "Input"), f(106, "Voltage (CN)", "Input"), f(107, "Current % (A)", "Input"), f(108, "Current % (B)", "Input"), f(109, "Current % (C)", "Input"), f(110, "Frequency", "Input"), f(121, "Voltage % (A)", "Input"), f(122, "Voltage % (B)", "Input"), f(123, "Voltage % (C)", "Input"), f(124, "Current (A)", "Input"), f(125, "Current (B)", "Input"), f(126, "Current (C)", "Input"),
        f(140, "# of Input Line", "Input rated"), f(141, "Rated Voltage (L-L)", "Input rated"), f(142, "Rated Voltage (L-N)", "Input rated"), f(143, "Rated Current", "Input rated"), f(144, "Rated Frequency", "Input rated"), f(145, "Rated Power (W)", "Input rated"), f(146, "Rated Power (VA)", "Input rated"),
        f(201, "Voltage (AB)", "Output"), f(202, "Voltage (BC)", "Output"), f(203, "Voltage (CA)", "Output"), f(204, "Voltage (A)", "Output"), f(205, "Voltage (B)", "Output"), f(206, "Voltage (C)", "Output"), f(207, "Current (A)", "Output"), f(208, "Current (B)", "Output"), f(209, "Current (C)", "Output"), f(210, "Frequency", "Output"), f(213, "Power kW (Total)", "Output"), f(214, "On-line Eff", "Output"), f(221, "Voltage % (A)", "Output"), f(222, "Voltage % (B)", "Output"), f(223, "Voltage % (C)", "Output"), f(224, "Current % (A)", "Output"), f(225, "Current % (B)", "Output"), f(226, "Current % (C)", "Output"), f(228, "Power W % (Total)", "Output"), f(236, "Power Factor", "Output"),
        f(239, "Rated Power Factor", "Output rated"), f(240, "# of Output Line", "Output rated"), f(241, "Rated Voltage (L-L)", "Output rated"), f(242, "Rated Voltage (L-N)", "Output rated"), f(244, "Rated Frequency", "Output rated"), f(245, "Rated Power (W)", "Output rated"), f(246, "Rated Power (VA)", "Output rated"), f(247, "VOUV DeLevel", "Output rated"), f(249, "VOOV DeLevel", "Output rated"), f(260, "Vout Adjustment", "Output rated"),
        f(301, "Voltage (AB)", "Bypass"), f(302, "Voltage (BC)", "Bypass"), f(303, "Voltage (CA)", "Bypass"), f(304, "Voltage (AN)", "Bypass"), f(305, "Voltage (BN)", "Bypass"), f(306, "Voltage (CN)", "Bypass"), f(307, "Current (A)", "Bypass"), f(308, "Current (B)", "Bypass"), f(309, "Current (C)", "Bypass"), f(310, "Frequency", "Bypass"), f(321, "Voltage % (A)", "Bypass"), f(322, "Voltage % (B)", "Bypass"), f(323, "Voltage % (C)", "Bypass"),
        f(340, "# of Bypass Line", "Bypass rated"), f(341, "Rated Voltage (L-L)", "Bypass rated"), f(342, "Rated Voltage (L-N)", "Bypass rated"), f(347, "VbUV DeLevel", "Bypass rated"), f(349, "VbOV DeLevel", "Bypass rated"),
        f(401, "DC Bus Total", "DC"), f(402, "DC Bus (+)", "DC"), f(403, "DC Bus (-)", "DC"),
        f(501, "Battery Voltage", "Battery"), f(502, "Battery Current", "Battery"), f(504, "Backup Time", "Battery"), f(505, "Battery Capacity", "Battery"), f(506, "Charger Status", "Battery"), f(507, "Rated Chrg Volt.", "Battery"), f(508, "Rated Dis Current", "Battery"),
        f(511, "Equalize Charge", "Battery"), f(512, "Man EqualizeChrg", "Battery"), f(513, "Equalize Time", "Battery"), f(515, "Vchrg Prevent", "Battery"), f(516, "Vchrg Equal", "Battery"), f(517, "Ichrg Limit", "Battery"), f(521, "Rated Ahr", "Battery"), f(522, "Low Batt Level", "Battery"), f(524, "Batt SDown Level", "Battery"), f(527, "Auto Batt Test", "Battery"), f(528, "AutoTest Interval", "Battery"), f(530, "PFail Dur.Equal", "Battery"), f(531, "No. Batt (Series)", "Battery"), f(532, "No. Batt (Paral)", "Battery"),
        ParameterField("batt_ins_date", "505 Batt Ins. Date", "Battery"),
        ParameterField("meas_total_volts", "Total Battery Voltage", "Measured battery"), ParameterField("meas_total_current", "Total Current", "Measured battery"), ParameterField("meas_ripple_1", "AC Ripple Current 1", "Measured battery"), ParameterField("meas_ripple_2", "AC Ripple Current 2", "Measured battery"), ParameterField("meas_ripple_3", "AC Ripple Current 3", "Measured battery"),
        ParameterField("op_records", "Review Operation Records", "Logs", "Normal activity"), ParameterField("fault_records", "Review Fault Warn Records", "Logs", "Normal activity")
    )

    /**
     * Every id here is a plain name rather than a menu code, so isMenuCoded is false for this key
     * even though it is a Toshiba layout.
     */
    private val toshibaG9000 = listOf(
        ParameterField("load_on_inv", "Load on INV", "Status", "ON / OFF"), ParameterField("bat_op", "Battery operation", "Status", "ON / OFF"), ParameterField("load_on_byp", "Load on bypass", "Status", "ON / OFF"), ParameterField("overload", "Overload", "Status", "ON / OFF"), ParameterField("lcd_fault", "LCD fault", "Status", "ON / OFF"), ParameterField("ups_fault", "UPS fault", "Status", "ON / OFF"),
        ParameterField("bypass_volts", "Bypass volts", "Main", "486V"), ParameterField("bypass_hz", "Bypass Hz", "Main", "60.0 Hz"), ParameterField("input_volts", "Input volts", "Main", "486V"), ParameterField("input_hz", "Input Hz", "Main", "60.0 Hz"), ParameterField("battery_volts", "Battery volts", "Main", "540V"), ParameterField("battery_amps", "Battery amps", "Main", "0 Amps"), ParameterField("output_volts", "Output volts", "Main", "480V"), ParameterField("output_amps", "Output amps", "Main", "18 Amps"),
        ParameterField("bypass_ab", "Bypass AB", "Measurement", "484V"), ParameterField("bypass_ab_hz", "Bypass Hz", "Measurement", "60.0 Hz"), ParameterField("bypass_bc", "Bypass BC", "Measurement", "485V"), ParameterField("bypass_ca", "Bypass CA", "Measurement", "489V"), ParameterField("input_ab", "Input AB", "Measurement", "484V"), ParameterField("input_ab_hz", "Input Hz", "Measurement", "60.0 Hz"), ParameterField("input_bc", "Input BC", "Measurement", "486V"), ParameterField("input_ca", "Input CA", "Measurement", "488V"), ParameterField("battery_volts2", "Battery volts", "Measurement", "540V"), ParameterField("battery_amps2", "Battery amps", "Measurement", "0 Amps"), ParameterField("battery_remain", "Battery remaining", "Measurement", "100%"),
        ParameterField("dc_pc", "DC bus PC", "Operation", "375V"), ParameterField("dc_cn", "DC bus CN", "Operation", "374V"), ParameterField("output_ab", "Output AB", "Operation", "481V"), ParameterField("output_ab_hz", "Output Hz", "Operation", "60.0Hz"), ParameterField("output_bc", "Output BC", "Operation", "479V"), ParameterField("output_ca", "Output CA", "Operation", "481V"), ParameterField("output_kw", "Power (kW)", "Operation", "14kW"), ParameterField("output_load_percent", "Load %", "Operation", "10%"), ParameterField("pf", "Power factor", "Operation", "0.98"), ParameterField("pf_lead_lag", "Lead / lag", "Operation", "Lead"), ParameterField("current_a", "Current A", "Operation", "16A"), ParameterField("current_a_percent", "Current A %", "Operation", "8%"), ParameterField("current_b", "Current B", "Operation", "20A"), ParameterField("current_b_percent", "Current B %", "Operation", "11%"), ParameterField("current_c", "Current C", "Operation", "17A"), ParameterField("current_c_percent", "Current C %", "Operation", "9%"),
        ParameterField("remote_local", "Remote / local", "Logs", "Both"), ParameterField("time_updated", "Time", "Logs", "Updated"), ParameterField("date_correct", "Date", "Logs", "Correct"), ParameterField("event", "Last event", "Logs", "Normal activity"), ParameterField("batt_op_times", "Battery operations", "Logs", "39 times"), ParameterField("batt_op_hms", "Battery operation time", "Logs", "2h 09m 05s")
    )

    /**
     * mapOf keeps insertion order, so keys lists the layouts in the order written here. This map
     * is the only source of the key list.
     */
    private val titles = mapOf(
        "toshiba-g9000" to "Toshiba 9000 System Parameters", "toshiba-4400" to "Toshiba 4400 System Parameters", "toshiba-1600" to "Toshiba 1600 System Parameters",
        "mge-8000-btc" to "MGE 8000 Bypass Tie Cabinet System Parameters", "eaton-blade" to "Eaton Blade UPS System Parameters", "generic" to "System Parameters and Event Log"
    )

    /**
     * Unknown keys get the same title as "generic".
     */
    fun title(key: String): String = titles[key] ?: "System Parameters and Event Log"
    /**
     * Builds a new list on every access.
     */
    val keys: List<String> get() = titles.keys.toList()
    /**
     * Only these two keys count as menu-coded; every other key, known or unknown, returns false.
     */
    fun isMenuCoded(key: String): Boolean = key == "toshiba-4400" || key == "toshiba-1600"
    /**
     * "generic" and any unrecognised key both return the generic field list.
     */
    fun fields(key: String): List<ParameterField> = when (key) {
        "toshiba-1600" -> toshiba1600; "toshiba-4400" -> toshiba4400; "eaton-blade" -> eatonBlade
        "mge-8000-btc" -> mge8000; "toshiba-g9000" -> toshibaG9000; else -> generic
    }

    // Label row of a grid sheet; a matched label maps its following cells to
    // the a/b/c keys of its base.
    class GenericRow(
        val base: String,
        val label: String,
        val side: Int,
        val occurrence: Int = 1,
        val onlyIfMissing: String? = null,
        val phases: Int = 3,              // 1 = single blade reading (one scan column)
        val onlyIfPresent: String? = null
    )

    /**
     * The Toshiba keys have no grid of their own and fall back to genericRows here.
     */
    fun labelGrid(key: String): List<GenericRow> = when (key) {
        "mge-8000-btc" -> mge8000Rows
        "eaton-blade" -> eatonBladeRows
        else -> genericRows
    }

    /**
     * Lowercases the text, then removes everything outside a-z and 0-9, including spaces and
     * non-ASCII letters. E.g. "Output Voltage L-N #3" becomes "outputvoltageln3", so spacing and
     * punctuation differences still match.
     */
    private fun norm(s: String): String = s.lowercase().replace(Regex("[^a-z0-9]"), "")

    // Geometry scan: (row,col) -> exported key. Walks each sheet row, matches
    // cells to grid labels in row-major order and counts per-label occurrences
    // so repeated labels map to the right row; the phase cells after a matched
    // label get its keys and the scan skips ahead four cells. Conditional rows
    // follow onlyIfMissing / onlyIfPresent.
    fun gridPositions(rows: List<List<String>>, key: String): Map<Pair<Int, Int>, String> {
        // The set holds the normalized text of every cell on the sheet. Conditional rows test a
        // whole-cell match against it, not a substring.
        val present = rows.flatten().map { norm(it) }.toSet()
        // && binds tighter than ||, so a row is dropped when its onlyIfMissing label is on the
        // sheet, or when its onlyIfPresent label is not.
        val defs = labelGrid(key).filter { g ->
            !(g.onlyIfMissing != null && norm(g.onlyIfMissing) in present ||
                g.onlyIfPresent != null && norm(g.onlyIfPresent) !in present)
        }
        // Rows that share a label, such as the three "Output Frequency" rows, end up in one list
        // and are told apart by occurrence.
        val byLabel = defs.groupBy { norm(it.label) }
        // Counts run across the whole sheet, not per row, so occurrence numbers follow row-major
        // reading order.
        val seen = HashMap<String, Int>()
        // Insertion-ordered; a later match on the same cell overwrites the earlier key.
        val out = LinkedHashMap<Pair<Int, Int>, String>()
        rows.forEachIndexed { ri, row ->
            var ci = 0
            while (ci < row.size) {
                val lab = norm(row[ci])
                val candidates = byLabel[lab]
                // Blank or punctuation-only cells, and text that is not a known label, advance by
                // one cell only.
                if (lab.isEmpty() || candidates == null) { ci++; continue }
                // The count rises even when no row has this occurrence, e.g. a fourth "Output
                // Frequency" uses up occurrence 4 and maps nothing.
                val occ = (seen[lab] ?: 0) + 1
                seen[lab] = occ
                // If several rows share a label and occurrence, the first in grid order wins.
                val g = candidates.firstOrNull { it.occurrence == occ }
                if (g != null) {
                    // The value cells are the ones right after the label. A label at (5, 2) with 3
                    // phases gives (5, 3) to base_a, (5, 4) to base_b and (5, 5) to base_c. The
                    // bounds check drops phases that would fall past the end of the row.
                    listOf("a", "b", "c").take(g.phases).forEachIndexed { i, p ->
                        if (ci + 1 + i < row.size) out[ri to (ci + 1 + i)] = "${g.base}_$p"
                    }
                }
                // Always jumps four cells after a recognised label, matched or not, and whatever
                // its phases. A label placed within those three following cells is never examined.
                ci += 4
            }
        }
        // An empty sheet or one with no known labels gives an empty map.
        return out
    }

    /**
     * Resolves a display label: first from the key's field list (unknown keys use the generic
     * list), then from extra, and finally falls back to the id itself.
     */
    fun label(key: String, id: String, extra: Map<String, String> = emptyMap()): String {
        fields(key).firstOrNull { it.id == id }?.label?.let { return it }
        val raw = extra[id] ?: return id
        // Only ids that are exactly "m" plus three digits get the code prefixed, e.g. id "m509"
        // with extra "Foo" gives "509 Foo", matching the format built by f. Other ids return the
        // extra text unchanged.
        return if (Regex("m\\d{3}").matches(id)) "${id.drop(1)} $raw" else raw
    }
}
