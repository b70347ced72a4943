/*
 * Turns the bytes of an existing service report docx into a Visit, plus warnings for parts it
 * could not read. DocxText.read supplies the document's tables as rows of cell strings, and also
 * table XML and embedded chart workbooks. The first table is the header. A normalized label map
 * built from it feeds most Visit fields. Other tables are found by marker text. The System
 * Parameters table picks a layout id, and that id chooses the readings parser. The Service Notes
 * table supplies the narrative, and the Service Checklist table supplies the checklist answers.
 */
package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.util.Locale

/**
 * Parses an existing service report docx into a [Visit].
 *
 * Tolerant of layout differences between old reports; a large parameters table
 * that yields no readings is carried over as raw XML.
 *
 * The job number comes from the file name or, failing that, a header cell
 * (e.g. "Customer(Nickname) - Site - 123456-7K2"). Without one, the visit id
 * falls back to a hash of the file name.
 */
object ReportImporter {

    /**
     * Holds the imported visit and the human-readable warnings collected during one import call;
     * an empty list means nothing was flagged.
     */
    data class Result(val visit: Visit, val warnings: List<String>)

    /** Job-number/contract line: customer - site - job number - contract. */
    private val jobRegex = Regex("""^(.*?)\s*-\s*([^-]*?)\s*-\s*(\d{4,6})-([A-Za-z0-9]+)$""")

    /**
     * Only a missing first table throws. Every other unreadable part becomes a blank or default
     * field, sometimes with a warning.
     */
    fun import(docx: ByteArray, fileName: String): Result {
        val warnings = mutableListOf<String>()
        val rd = DocxText.read(docx)
        val d = rd.tables
        /**
         * The header table doubles as the source for labelMap, the date, the yes/no flags and the
         * phone/cell lookups.
         */
        val hdr = d.getOrNull(0) ?: throw IllegalArgumentException("No header table found in $fileName")
        val m = labelMap(hdr)

        // ── Fingerprint: job number ──────────────────────────────────────
        val base0 = fileName.removeSuffix(".docx").removeSuffix(".DOCX")
        /**
         * The file name is preferred; a header cell is tried only when the name holds no job
         * pattern, and if neither matches, base stays the bare file name and feeds the id hash.
         */
        val base = if (jobRegex.containsMatchIn(base0)) base0
        else {
            // fall back to a header cell
            val titleLine = hdr.flatten().map { it.trim() }.firstOrNull { jobRegex.containsMatchIn(it) }
            titleLine ?: base0
        }
        /**
         * For "Acme(Plant) - Main - 123456-7K2" the groups are "Acme(Plant)", "Main", "123456" and
         * "7K2"; a fallback header cell is matched whole, so it must end at the contract code.
         */
        val jm = jobRegex.find(base)
        val jobNumber = jm?.groupValues?.get(3) ?: ""
        val contract = jm?.groupValues?.get(4) ?: ""

        val customerRaw = labelValue(m, "Customer")
        /**
         * A "Customer" cell like "Acme (Plant)" gives customer "Acme" and nickname "Plant"; either
         * part falls back to the job-line groups 1 and 2 when blank.
         */
        val customer = customerRaw.substringBefore("(").trim().ifBlank { jm?.groupValues?.get(1)?.trim() ?: "" }
        val nickname = customerRaw.substringAfter("(", "").substringBefore(")").trim()
            .ifBlank { jm?.groupValues?.get(2)?.trim() ?: "" }

        // ── When ─────────────────────────────────────────────────────────
        // First cell in the header's first two rows that looks like a date;
        // formats vary: "6/4/24 3:34 PM", "08/25/2025", "09-05-2025", "4/11/25".
        val dateStr = hdr.take(2).flatten()
            .firstOrNull { s -> s.trim().matches(Regex("""\d{1,2}[/-]\d{1,2}[/-]\d{2,4}(\s+\d{1,2}:\d{2}\s*[AaPp]\.?[Mm]\.?)?""")) }
            ?: ""
        /**
         * startedAt stays an empty string when no date cell matched or no formatter accepted it.
         */
        val startedAt = parseDate(dateStr) ?: run {
            warnings.add("Could not parse report date '$dateStr'"); ""
        }

        // ── Site ─────────────────────────────────────────────────────────
        val addressRaw = labelValue(m, "Address", "Address City State Zip")
        /**
         * The address cell is expected as street on the first line and "City, ST 12345" on the
         * second; extra lines are ignored.
         */
        val addrLines = addressRaw.split("\n")
        val streetLine = addrLines.getOrNull(0) ?: ""
        val cityLine = addrLines.getOrNull(1) ?: ""
        /**
         * "Springfield, IL 62701-1234" gives city "Springfield", state "IL", zip "62701-1234";
         * without a match the whole second line becomes the city and state and zip stay blank.
         */
        val cm = Regex("""^(.*?),\s*([A-Z]{2})\s+(\d{5}(?:-\d{4})?)""").find(cityLine)
        val site = Site(
            customerName = customer,
            address = streetLine,
            city = cm?.groupValues?.get(1) ?: cityLine,
            state = cm?.groupValues?.get(2) ?: "",
            zip = cm?.groupValues?.get(3) ?: "",
            contacts = listOf(
                Contact(
                    name = labelValue(m, "Contact 1"),
                    phone = nth(hdr, "Phone", 0),
                    cell = nth(hdr, "Cell", 0),
                    email = labelValue(m, "Email (s)", "Email(s)", "Email"),
                ),
                Contact(
                    name = labelValue(m, "Contact 2"),
                    phone = nth(hdr, "Phone", 1),
                    cell = nth(hdr, "Cell", 1),
                ),
            ),
        )

        // ── Unit ─────────────────────────────────────────────────────────
        val make = labelValue(m, "Make")
        val series = labelValue(m, "Series")
        /**
         * The parameters table is the first one whose first row has a cell containing "System
         * Parameters"; -1 when none does, which later yields empty readings and no carried XML.
         */
        val paramsTblIdx = d.indexOfFirst { tbl -> tbl.firstOrNull()?.any { it.contains("System Parameters") } == true }
        val paramsTitle = paramsTblIdx.takeIf { it >= 0 }?.let { d[it].first().firstOrNull { c -> c.contains("System Parameters") } } ?: ""

        /**
         * Branches are tried in order and the first match wins, so a title containing "9000" is a
         * G9000 even if it also mentions another model; unmatched titles fall to "generic".
         */
        val layoutId = when {
            paramsTitle.contains("9000") -> "toshiba-g9000"
            paramsTitle.contains("4400") -> "toshiba-4400"
            paramsTitle.contains("1600") -> "toshiba-1600"
            paramsTitle.contains("Eaton Blade", true) || paramsTitle.contains("BladeUPS", true) -> "eaton-blade"
            paramsTitle.contains("MGE") || paramsTitle.contains("Bypass Tie") -> "mge-8000-btc"
            else -> "generic"
        }

        /**
         * "24 jars" in Tot Qty keeps only digits and gives 24, while a quantity with no digits
         * gives 0; a one-character connection value is dropped as blank.
         */
        val battery = BatterySystem(
            model = labelValue(m, "Batteries"),
            totalQuantity = labelValue(m, "Tot Qty").filter { it.isDigit() }.toIntOrNull() ?: 0,
            dateCode = labelValue(m, "Batt Date").ifBlank { cellAfterInRow(hdr, "Batteries", "Date") },
            installedOn = labelValue(m, "Inst Date"),
            connectionType = labelValue(m, "Batt Conn").let { if (it.length > 1) it else "" },
        )

        /**
         * Only non-blank cells become entries, so absent network fields are missing keys rather
         * than empty strings; the local put writes through this.put to the map being built.
         */
        val network = buildMap<String, String> {
            fun put(id: String, lbl: String) { labelValue(m, lbl).takeIf { it.isNotBlank() }?.let { this.put(id, it) } }
            put("generex_sn", "Generex SN"); put("generex_ip", "Generex IP")
            put("generex_gateway", "Gen Gateway"); put("generex_subnet", "Gen Subnet")
            put("rmti_ip", "RMTI IP"); put("rmti_mac", "RMTI MAC")
            put("rmti_gateway", "RMTI Gateway"); put("rmti_subnet", "RMTI Subnet")
        }

        val serial = labelValue(m, "Serial #", "UPS Serial")
        /**
         * The unit id depends on serial, customer and nickname only, so re-importing another
         * report for the same unit gives the same id.
         */
        val unitId = unitId(customer, nickname, serial)

        /**
         * Air filters "(4) 20x25x1" gives airFilterQuantity 4 and airFilterSize "20x25x1".
         */
        val unit = UpsUnit(
            id = unitId,
            nickname = nickname,
            make = make,
            series = series,
            model = labelValue(m, "Model"),
            serialNumber = serial,
            kva = labelValue(m, "kVA").toDoubleOrNull(),
            kw = labelValue(m, "kW").toDoubleOrNull(),
            inputVoltage = labelValue(m, "Input"),
            outputVoltage = labelValue(m, "Output"),
            configuration = labelValue(m, "Config"),
            manufacturedOn = labelValue(m, "Mfg. date", "Mfg. Date"),
            installedOn = labelValue(m, "Installed"),
            locationInSite = labelValue(m, "Loc"),
            airFilterSize = labelValue(m, "Air filters").substringAfter(")").trim(),
            airFilterQuantity = Regex("""\((\d+)\)""").find(labelValue(m, "Air filters"))?.groupValues?.get(1)?.toIntOrNull() ?: 0,
            notes = labelValue(m, "UPS Notes"),
            parameterLayout = layoutId,
            network = network,
            battery = battery,
        )

        // ── Service Notes narrative (the table with the full-text cell) ──
        val svcTbl = d.firstOrNull { tbl -> tbl.any { r -> r.any { it.startsWith("Service Notes") } } }
        /**
         * Notes and both sections read from the same table; a null table gives empty ServiceNotes
         * and blank sections, which later become the default texts.
         */
        val notes = parseNotes(svcTbl)
        val recommendations = sectionAfter(svcTbl, "Customer Recommendations")
        val actionReq = sectionAfter(svcTbl, "Action Required")

        // ── System parameters ────────────────────────────────────────────
        val params: Map<String, String> = when (layoutId) {
            "toshiba-1600", "toshiba-4400" -> paramsTblIdx.takeIf { it >= 0 }?.let { byMenuCode(d[it]) } ?: emptyMap()
            "toshiba-g9000" -> paramsTblIdx.takeIf { it >= 0 }?.let { toshibaG9000Params(d[it]) } ?: emptyMap()
            else -> paramsTblIdx.takeIf { it >= 0 }?.let { labelGrid(d[it], layoutId) } ?: emptyMap()
        }

        // Fallback: when no readings were parsed from a large system-parameters
        // table (more than 30 filled cells), keep its XML as-is.
        val legacyParamsXml = if (params.isEmpty() && paramsTblIdx >= 0) {
            // Only non-blank cells count, so a large but mostly empty table is not carried as XML.
            val cells = d[paramsTblIdx].flatten().count { it.isNotBlank() }
            if (cells > 30) {
                // The XML is looked up by the trimmed title text, and a failed lookup leaves the
                // fallback empty.
                rd.tableXmlContaining(paramsTitle.trim()) ?: ""
            } else ""
        } else ""
        if (legacyParamsXml.isNotBlank()) {
            warnings.add("Parameters table '$paramsTitle' kept as-is (no layout for it); values must be edited in Word")
        }

        // A report can carry several system-parameters tables; carry all of them
        // when the layout prints carried tables. Only the first is filled from the
        // parsed readings; the others print as they came.
        val paramsTableXmls = if (LegacyTables.printsCarriedTables(layoutId))
            /**
             * The list keeps document order, so its first entry is the table the readings belong
             * to.
             */
            rd.tableXmlsTitled("System Parameters") else emptyList()
        if (paramsTableXmls.size > 1) warnings.add(
            "${paramsTableXmls.size} parameter tables carried over; readings fill the first ('${paramsTitle}'), the others print as-is")
        // The kept-as-is table if any, else the first carried table.
        val paramsTableXml = legacyParamsXml.ifBlank { paramsTableXmls.firstOrNull() ?: "" }

        // ── Service checklist ────────────────────────────────────────────
        val checklistTbl = d.firstOrNull { tbl -> tbl.any { r -> r.any { it.trim() == "Service Checklist" } } }
        /**
         * Without a checklist table the visit still gets a full set of blank entries.
         */
        val checklist = if (checklistTbl != null) parseChecklist(checklistTbl, warnings) else Checklist.blankEntries()

        // ── String tests from embedded chart workbooks ───────────────────
        val strings = rd.chartWorkbooks.mapIndexedNotNull { i, xlsx ->
            stringFromWorkbook(xlsx, i, rd.chartCaptions.getOrElse(i) { "" })
        }
        /**
         * The warning fires only when every workbook was unreadable, not when just some were
         * skipped.
         */
        if (rd.chartWorkbooks.isNotEmpty() && strings.isEmpty()) warnings.add("Chart workbooks present but no jar data read")

        // ── Yes/no rules ─────────────────────────────────────────────────
        val rules = buildMap<String, String> {
            // Flags with no yes/no answer are left out of the map instead of stored blank.
            fun flag(id: String, label: String) { below(hdr, label)?.let { put(id, it) } }
            flag("one_line", "One Line"); flag("bypass", "Bypass"); flag("stickers", "TC Stickers")
            flag("breakers", "Breakers"); flag("batt_monitor", "Batt Monitor")
        }

        /**
         * The id is "imp-" + job number (or 8 hex chars of the base hash) + "-" + 6 hex chars of
         * the base hash, e.g. "imp-123456-" followed by six hex digits.
         */
        val visit = Visit(
            id = "imp-${jobNumber.ifBlank { sha1Hex(base).take(8) }}-${sha1Hex(base).take(6)}",
            unitId = unit.id,
            jobNumber = jobNumber,
            contractNumber = contract,
            jobSummary = labelValue(m, "Job Summary").ifBlank { "Preventative Maintenance" },
            startedAt = startedAt,
            engineers = listOf(labelValue(m, "Lead Eng 1"), labelValue(m, "Eng 2"), labelValue(m, "Eng 3")).filter { it.isNotBlank() },
            manager = labelValue(m, "Mgr."),
            site = site,
            unit = unit,
            previousActionRequired = labelValue(m, "Previous Action Required"),
            serviceNotes = notes,
            customerRecommendations = recommendations.ifBlank { "No Recommendations" },
            actionRequired = actionReq.ifBlank { "No Action Required" },
            estimatedRuntime = labelValue(m, "~ Runtime", "~ Run Time"),
            headerFlags = rules,
            parameters = params,
            legacyParameterTableXml = paramsTableXml,
            parameterTablesXml = paramsTableXmls,
            checklist = checklist,
            stringTests = strings,
            decibelLevel = labelValue(m, "Decibel Level"),
            memo = labelValue(m, "Memo"),
        )
        /**
         * Warnings are in the order the sections were processed.
         */
        return Result(visit, warnings)
    }

    // ─── tolerant label lookup ────────────────────────────────────────────
    private fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9]"), "")

    /**
     * Each label cell maps to the cell right of it; e.g. the row ["Make", "Toshiba", "Series",
     * "G9000"] gives make → Toshiba, toshiba → Series, series → G9000, and so on.
     */
    private fun labelMap(hdr: List<List<String>>): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (row in hdr) for (i in row.indices) {
            // Normalized texts over 28 chars are skipped so long narrative cells never act as
            // labels; empty ones are skipped too.
            val k = norm(row[i]); if (k.isEmpty() || k.length > 28) continue
            // The first occurrence of a label wins, and the last cell of a row maps to an empty
            // string.
            if (!out.containsKey(k)) out[k] = row.getOrNull(i + 1) ?: ""
        }
        return out
    }
    /**
     * Aliases are tried in order and a blank value falls through to the next alias, so "Mfg. date"
     * and "Mfg. Date" both reach the key "mfgdate".
     */
    private fun labelValue(m: Map<String, String>, vararg aliases: String): String {
        for (a in aliases) m[norm(a)]?.trim()?.let { if (it.isNotBlank()) return it }
        return ""
    }
    /** Value right of [label] in the first row that holds [rowMarker]. */
    private fun cellAfterInRow(tbl: List<List<String>>?, rowMarker: String, label: String): String {
        if (tbl == null) return ""
        // Only the first row whose cell matches the marker is searched; a label not in that row
        // gives an empty string.
        val row = tbl.firstOrNull { r -> r.any { norm(it) == norm(rowMarker) } } ?: return ""
        val i = row.indexOfFirst { norm(it) == norm(label) }
        return if (i < 0) "" else row.getOrNull(i + 1)?.trim() ?: ""
    }
    /**
     * Counts matching label cells in row-major order across the whole header, so idx 1 is the
     * second "Phone" label, which is the one used for Contact 2.
     */
    private fun nth(hdr: List<List<String>>, label: String, idx: Int): String {
        var seen = 0
        for (row in hdr) for (i in row.indices) {
            if (norm(row[i]) == norm(label)) { if (seen == idx) return row.getOrNull(i + 1)?.trim() ?: ""; seen++ }
        }
        return ""
    }
    /** Label sits in one cell, answer is in the row below it. */
    private fun below(hdr: List<List<String>>, label: String): String? {
        // Only the first row holding the label is examined; if its next row has no yes/no cell,
        // the result is null without looking further.
        for ((ri, row) in hdr.withIndex()) {
            val i = row.indexOfFirst { norm(it) == norm(label) }
            if (i >= 0) {
                // Look a few columns around i in the next row.
                val next = hdr.getOrNull(ri + 1) ?: return null
                // Accept a cell only when it is plainly a yes/no answer.
                val cand = (i - 1..i + 2).mapNotNull { next.getOrNull(it) }.map { it.trim() }
                // Candidates are columns i-1 to i+2 of the next row, scanned left to right, so a
                // label at column 3 checks columns 2, 3, 4 and 5 and takes the first
                // Y/N/N/A/YES/NO there.
                return cand.firstOrNull { it.uppercase() in setOf("Y", "N", "N/A", "YES", "NO") }
            }
        }
        return null
    }

    /**
     * Formats are tried in list order; case-insensitive parsing lets "pm" match the US "PM"
     * marker.
     */
    private val reportDate = listOf("M/d/yy h:mm a", "M/d/yyyy h:mm a", "M/d/yy", "M/d/yyyy", "M-d-yy", "M-d-yyyy", "yyyy-MM-dd")
        .map { DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(it).toFormatter(Locale.US) }
    private fun parseDate(s: String): String? {
        // Whitespace runs are collapsed and a trailing "a.m."/"p.m." becomes "AM"/"PM", so "6/4/24
        // 3:34 p.m." becomes "6/4/24 3:34 PM" and parses to "2024-06-04T15:34".
        val t = s.trim().replace(Regex("""\s+"""), " ")
            .replace(Regex("(?i)\\b(a|p)\\.?m\\.?$")) { it.groupValues[1].uppercase() + "M" }
        for (f in reportDate) {
            // Each formatter is tried first for a date-time and then for a date only; a date-only
            // string like "08/25/2025" fails the first, then becomes "2025-08-25T00:00" at
            // midnight.
            try { return LocalDateTime.parse(t, f).toString() } catch (_: Throwable) {}
            try { return LocalDate.parse(t, f).atStartOfDay().toString() } catch (_: Throwable) {}
        }
        return null
    }

    // ─── Service Notes narrative ──────────────────────────────────────────
    private fun parseNotes(svcTbl: List<List<String>>?): ServiceNotes {
        // Scan all cells flat. The block to read is the one carrying labelled
        // segments ("Inspection:" / "Batteries" …); when none has "Inspection:",
        // the longest candidate is taken.
        val cell = svcTbl?.flatten()?.filter {
            "Inspection" in it && ("Batteries" in it || "Measurements" in it)
        }?.let { blocks -> blocks.firstOrNull { Regex("""Inspection\s*:""").containsMatchIn(it) } ?: blocks.maxByOrNull { it.length } }
            ?: return ServiceNotes()
        // A segment runs from just after the first occurrence of its label to the nearest later
        // occurrence of any next label, or to the end of the cell.
        fun seg(label: String, nextLabels: List<String>): String {
            val start = cell.indexOf(label); if (start < 0) return ""
            val from = start + label.length
            val end = nextLabels.mapNotNull { n -> cell.indexOf(n, from).takeIf { it >= 0 } }.minOrNull()
                ?: cell.length
            // For "…Batteries: good Checklist: done" the batteries segment is ": good" before
            // trimming, and then "good" once the colon and spaces are removed.
            return cell.substring(from, end).trim().trimStart(':').trim()
        }
        return ServiceNotes(
            inspection = seg("Inspection", listOf("Measurements", "Batteries", "Checklist")),
            measurements = seg("Measurements and adjustments", listOf("Batteries", "Checklist"))
                .ifBlank { seg("Measurements", listOf("Batteries", "Checklist")) },
            batteries = seg("Batteries", listOf("Battery outlook", "Checklist")),
            outlook = seg("Battery outlook", listOf("Checklist")),
            checklist = seg("Checklist", emptyList()),
        )
    }

    /**
     * Returns the first non-blank cell of the row after the heading row, so a heading in the
     * table's last row gives an empty string.
     */
    private fun sectionAfter(svcTbl: List<List<String>>?, heading: String): String {
        if (svcTbl == null) return ""
        val i = svcTbl.indexOfFirst { r -> r.any { it.trim().startsWith(heading) } }
        if (i < 0) return ""
        return svcTbl.getOrNull(i + 1)?.firstOrNull { it.isNotBlank() }?.trim() ?: ""
    }

    // ─── Toshiba G9000 cell-position map → parameter ids ──────────────────

    /** Reads the fixed (row, col) cells of [g9000Map], 1-based. */
    private fun toshibaG9000Params(d: List<List<String>>): Map<String, String> {
        // Positions outside the table and blank cells are skipped, so the result holds only ids
        // that have a value.
        val out = mutableMapOf<String, String>()
        for ((rc, id) in g9000Map) {
            val v = d.getOrNull(rc.first - 1)?.getOrNull(rc.second - 1)?.trim()
            if (!v.isNullOrBlank()) out[id] = v
        }
        return out
    }

    // Toshiba 1600/4400: the table is a grid of "code  label  value" triples
    // and menu codes are the keys. Values are kept raw.
    private fun byMenuCode(d: List<List<String>>): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (row in d) {
            // read the triples by index
            var i = 0
            while (i < row.size) {
                val code = row[i].trim()
                // A three-digit cell without two cells after it is not a code, and the scan moves
                // on by one cell.
                if (code.matches(Regex("""\d{3}""")) && i + 2 < row.size) {
                    val v = row[i + 2].trim()
                    if (v.isNotBlank()) out["m$code"] = v
                    i += 3
                } else i++
            }
            // measurement and record rows are (label, value) pairs inside
            // the same grid
            for (j in row.indices) {
                val lab = row[j].trim()
                val v = row.getOrNull(j + 1)?.trim() ?: ""
                when {
                    lab.equals("Total Battery Voltage", true) && v.isNotBlank() -> out["meas_total_volts"] = v
                    lab.equals("Total Current", true) && v.isNotBlank() -> out["meas_total_current"] = v
                    // The key ends with the label's last character, so "AC Ripple Current A" is
                    // stored as meas_ripple_A.
                    lab.startsWith("AC Ripple Current", true) && v.isNotBlank() ->
                        out["meas_ripple_${lab.last()}"] = v
                    lab.startsWith("Review Operation Records", true) && v.isNotBlank() ->
                        out["op_records"] = v
                    lab.startsWith("Review Fault", true) && v.isNotBlank() ->
                        out["fault_records"] = v
                    lab.startsWith("Batt Ins. Date", true) && v.isNotBlank() ->
                        out["batt_ins_date"] = v
                }
            }
        }
        return out
    }

    /** Generic grid: cell positions (0-based) per parameter id come from
     *  [ParameterLayouts]; the first non-blank value for an id wins. */
    private fun labelGrid(d: List<List<String>>, layoutId: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // Positions are looked up against the table itself, so a position past the table's edge is
        // simply skipped.
        for ((pos, key) in ParameterLayouts.gridPositions(d, layoutId)) {
            val v = d.getOrNull(pos.first)?.getOrNull(pos.second)?.trim()?.takeIf { it.isNotBlank() }
            // The first non-blank value is kept and later positions mapped to the same key are
            // ignored.
            if (v != null && !out.containsKey(key)) out[key] = v
        }
        return out
    }

    // (row, col) 1-based anchors of the G9000 table → parameter ids.
    private val g9000Map = mapOf(
        2 to 2 to "load_on_inv", 2 to 4 to "bat_op", 2 to 6 to "load_on_byp",
        2 to 8 to "overload", 2 to 10 to "lcd_fault", 2 to 12 to "ups_fault",
        5 to 2 to "bypass_volts", 5 to 3 to "bypass_hz", 5 to 5 to "bypass_ab",
        5 to 6 to "bypass_ab_hz", 5 to 8 to "dc_pc", 5 to 9 to "dc_cn",
        5 to 12 to "remote_local", 5 to 15 to "event",
        6 to 2 to "input_volts", 6 to 3 to "input_hz", 6 to 5 to "bypass_bc",
        6 to 8 to "output_ab", 6 to 9 to "output_ab_hz", 6 to 12 to "time_updated",
        7 to 2 to "battery_volts", 7 to 3 to "battery_amps", 7 to 5 to "bypass_ca",
        7 to 8 to "output_bc", 7 to 12 to "date_correct",
        8 to 2 to "output_volts", 8 to 3 to "output_amps", 8 to 5 to "input_ab",
        8 to 6 to "input_ab_hz", 8 to 8 to "output_ca",
        9 to 3 to "input_bc", 9 to 6 to "output_kw", 9 to 7 to "output_load_percent", 9 to 8 to "pf",
        10 to 3 to "input_ca", 10 to 6 to "current_a", 10 to 7 to "current_a_percent", 10 to 8 to "pf_lead_lag",
        11 to 3 to "battery_volts2", 11 to 4 to "battery_amps2", 11 to 6 to "current_b", 11 to 7 to "current_b_percent",
        12 to 4 to "battery_remain", 12 to 6 to "current_c", 12 to 7 to "current_c_percent",
        12 to 10 to "batt_op_times", 12 to 11 to "batt_op_hms"
    )

    // ───────────────────────────────────────────────────────────────────────
    // checklist: match item text to checklist ids, the answer is the next cell
    // ───────────────────────────────────────────────────────────────────────

    private fun parseChecklist(tbl: List<List<String>>, warnings: MutableList<String>): List<ChecklistEntry> {
        // Items are keyed by the first 24 characters of their normalized text, so cell text only
        // has to agree on that prefix.
        val byKey = Checklist.items.associateBy { norm(it.text).take(24) }
        val got = mutableMapOf<String, ChecklistEntry>()
        for (row in tbl) {
            // rows hold (item text, answer) pairs, possibly several per row
            var i = 0
            // Cells are read as (item, answer) pairs from column 0 in steps of two, so an item
            // sitting in an odd column is not matched.
            while (i + 1 < row.size) {
                val key = norm(row[i]).take(24)
                // When the 24-char key misses, any item whose first 12 normalized characters agree
                // is accepted; empty cells never match.
                val item = byKey[key] ?: Checklist.items.firstOrNull { norm(it.text).take(12) == key.take(12) && key.isNotEmpty() }
                if (item != null) got[item.id] = ChecklistEntry(item.id, row[i + 1].trim())
                i += 2
            }
        }
        // The output follows Checklist.items order and has exactly one entry per item, and items
        // never found get a blank entry.
        return Checklist.items.map { got[it.id] ?: ChecklistEntry(it.id) }
    }

    // ───────────────────────────────────────────────────────────────────────
    // charts
    // ───────────────────────────────────────────────────────────────────────

    private fun stringFromWorkbook(xlsx: ByteArray, index: Int, caption: String): StringTest? {
        // The first sheet row is treated as a header; with fewer than two rows there is no data to
        // read.
        val rows = DocxText.sheetRows(xlsx)
        if (rows.size < 2) return null
        val jars = mutableListOf<JarResult>()
        var threshold = 0.0
        for (r in rows.drop(1)) {
            // Rows whose jar cell has no digits, or whose impedance or voltage is not a number,
            // are skipped instead of failing the test.
            val jar = r["A"]?.filter { it.isDigit() }?.toIntOrNull() ?: continue
            val imp = r["B"]?.toDoubleOrNull() ?: continue
            val volt = r["C"]?.toDoubleOrNull() ?: continue
            // The reference impedance comes from the first accepted row whose column D parses to a
            // non-zero number and stays 0.0 if none does.
            if (threshold == 0.0) threshold = r["D"]?.toDoubleOrNull() ?: 0.0
            jars.add(JarResult(jar, imp, volt))
        }
        if (jars.isEmpty()) return null
        // "String A", "String B", … — letter from the chart caption if present.
        val letter = Regex("""String\s+([A-Z])""").find(caption)?.groupValues?.get(1)
            ?: ('A' + index).toString()
        return StringTest(label = letter, testerBank = 0, referenceImpedanceMilliOhm = threshold, jars = jars)
    }

    // ───────────────────────────────────────────────────────────────────────
    // unit id
    // ───────────────────────────────────────────────────────────────────────

    /** Stable across re-imports of the same unit. Serial when present, else
     *  customer+nickname (normalized). */
    fun unitId(customer: String, nickname: String, serial: String): String {
        // A serial "AB-123" gives the fingerprint "sn:ab123"; the sn:/cn: prefixes keep a serial
        // from ever colliding with a customer|nickname text.
        val fp = if (serial.isNotBlank()) "sn:" + norm(serial) else "cn:" + norm(customer) + "|" + norm(nickname)
        // Only the first 12 of the 40 hex characters are kept.
        return "u-" + sha1Hex(fp).take(12)
    }

    /**
     * Each digest byte is written as two lowercase hex digits, so the result is always 40
     * characters.
     */
    private fun sha1Hex(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
