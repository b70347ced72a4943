package com.rentania.upspm.core.ibex

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Parser for the IBEX Tester's tab-separated text export.
 *
 * The file carries up to ten banks. Header rows keyed NAME, DATE, PLACE,
 * MAKER, MODEL, CAPA and MEMO hold one field per bank. Below them, one
 * row per cell: "Cell N", then impedance (mΩ), voltage (V) and
 * temperature code for each bank in turn.
 */
object IbexExport {

    class FormatException(message: String) : IllegalArgumentException(message)

    private const val EMPTY = "-----"
    private const val BANK_COUNT = 10

    private val timeFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")

    /** Parse the export's text. */
    fun parse(text: String): IbexDataset {
        // "\r\n" is listed before "\n" so that CRLF lines do not keep a trailing '\r' in their
        // last column.
        val lines = text.split("\r\n", "\n")
        // The marker may sit on any line. Text without it is rejected before any other parsing.
        if (lines.none { it.contains("IBEX Impedance Data") }) {
            throw FormatException("Not an IBEX Impedance Data export")
        }

        var exportedAt: LocalDateTime? = null
        val meta = HashMap<String, List<String>>()
        val cells = ArrayList<List<String>>()

        for (rawLine in lines) {
            val cols = rawLine.split('\t')
            val key = cols[0].trim()
            when {
                "Time " in rawLine && exportedAt == null -> {
                    // Only the first row whose stamp matches this pattern sets exportedAt. A "Time
                    // " row without a matching stamp leaves it null, so a later row can still set
                    // it.
                    Regex("Time (\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2})")
                        .find(rawLine)?.let {
                            exportedAt = LocalDateTime.parse(it.groupValues[1], timeFormat)
                        }
                }
                // If a header key appears twice, the later row replaces the earlier one.
                key in META_KEYS -> meta[key] = cols.drop(1)
                key.startsWith("Cell ") -> cells.add(cols)
                // Any other row is ignored.
            }
        }
        // Headers alone are not enough; an export with no "Cell" row throws.
        if (cells.isEmpty()) throw FormatException("No Cell rows found")

        // Always yields ten banks. A bank with no impedance readings gets an empty readings list.
        val banks = (0 until BANK_COUNT).map { bi ->
            // A bank's slots are exactly the cells that carry an impedance
            // reading for that bank.
            val readings = cells.mapNotNull { cols ->
                val index = cols[0].trim()
                    .removePrefix("Cell ").trim().toIntOrNull() ?: return@mapNotNull null
                // Each bank takes three columns after the label: bank 0 uses columns 1–3, bank 2
                // uses 7–9. A short row reads its missing columns as "-----".
                val impedance = cols.getOrNull(1 + bi * 3)?.trim() ?: EMPTY
                val voltage = cols.getOrNull(2 + bi * 3)?.trim() ?: EMPTY
                val temperature = cols.getOrNull(3 + bi * 3)?.trim() ?: EMPTY
                // A slot counts only when its impedance is present. A non-numeric impedance throws
                // NumberFormatException. A voltage that will not parse becomes 0.0.
                if (impedance == EMPTY || impedance.isEmpty()) return@mapNotNull null
                JarReading(
                    index = index,
                    impedanceMilliOhm = impedance.toDouble(),
                    voltage = voltage.toDoubleOrNull() ?: 0.0,
                    temperatureRaw = if (temperature == EMPTY || temperature.isEmpty()) 199
                        else temperature.toIntOrNull(),
                )
            }
            Bank(
                bi + 1,
                meta.field("NAME", bi),
                meta.field("DATE", bi),
                meta.field("PLACE", bi),
                meta.field("MAKER", bi),
                meta.field("MODEL", bi),
                meta.field("CAPA", bi),
                meta.field("MEMO", bi),
                null,
                null,
                readings,
            )
        }
        // The export carries no data for the second list, so it is always empty.
        return IbexDataset(exportedAt, emptyList(), banks)
    }

    /**
     * Header values use the same three-column stride once the key column is dropped: bank 2 reads
     * index 6. A missing row or column gives "".
     */
    private fun HashMap<String, List<String>>.field(key: String, bi: Int): String =
        this[key]?.getOrNull(bi * 3)?.trim().orEmpty()

    private val META_KEYS = setOf(
        "NAME", "DATE", "PLACE", "MAKER", "MODEL", "CAPA", "MEMO")
}
