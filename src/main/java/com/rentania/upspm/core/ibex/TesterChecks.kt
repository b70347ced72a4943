package com.rentania.upspm.core.ibex

import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pre-import plausibility checks. Warnings only: they never block the
 * import and never touch the data itself. Empty output means nothing
 * looked off.
 */
object TesterChecks {

    /**
     * Returns warnings in check order, with the per-bank warnings grouped by bank.
     */
    fun check(
        dataset: IbexDataset,
        previous: Visit?,
        unit: UpsUnit,
        visitDate: LocalDate?,
    ): List<String> {
        val out = mutableListOf<String>()
        val banks = dataset.banksWithData

        // With no bank data, this is the only warning and every other check is skipped.
        if (banks.isEmpty()) {
            out += "The tester holds no readings."
            return out
        }

        val prevStrings = previous?.stringTests.orEmpty()

        // Bank count differs from the string count of the last report.
        if (prevStrings.isNotEmpty() && banks.size != prevStrings.size) {
            out += "The tester has ${banks.size} bank(s) with data; the last report " +
                "had ${prevStrings.size} string(s). Attach the right banks by hand, " +
                "and clear old banks on the tester."
        }

        banks.forEachIndexed { i, bank ->
            val label = ('A' + i.coerceIn(0, 25)).toString()
            // The first bank with data is labelled A, the second B, and so on; index 25 and beyond
            // all become Z. A previous string is matched by that label first, then by the same
            // position.
            val prev = prevStrings.find { it.label == label } ?: prevStrings.getOrNull(i)

            // Slot count differs from the jar count of the matching string.
            if (prev != null && bank.jarCount != prev.jars.size) {
                // More slots than jars points at a re-test saved to a new slot. Fewer slots points
                // at jars never saved.
                out += if (bank.jarCount > prev.jars.size) {
                    "Bank ${bank.number} has ${bank.jarCount} slots; String $label had " +
                        "${prev.jars.size} jars last visit. A re-test saved into a new slot " +
                        "instead of over the old one adds a slot: check the slot numbers " +
                        "against the jars."
                } else {
                    "Bank ${bank.number} has ${bank.jarCount} slots; String $label had " +
                        "${prev.jars.size} jars last visit. Some jars may not have been saved."
                }
            }

            // A test date before the visit points at data left over on the tester.
            val tested = bank.testedAt?.toLocalDate()
            // Warns only when the test date is strictly before the visit date, and only if both
            // dates are known.
            if (tested != null && visitDate != null && tested.isBefore(visitDate)) {
                out += "Bank ${bank.number} was tested on ${tested.format(fmt)}, not today. " +
                    "The tester may still hold another site's data."
            }

            // Slots that look like a clip off the post rather than a measurement.
            val suspects = suspectSlots(bank)
            // Unparseable voltages were read as 0.0, so those slots land here too.
            if (suspects.isNotEmpty()) {
                out += "Bank ${bank.number}: slots ${suspects.joinToString()} have no " +
                    "voltage or an off-scale impedance (clip off the post when saved). " +
                    "Re-test them or type the values."
            }
        }

        // Count sanity against the unit's declared quantity.
        val total = banks.sumOf { it.jarCount }
        val declared = unit.battery.totalQuantity
        // Skipped when no quantity is declared. Also skipped when the bank count already differs
        // from the last report, since that case already got the bank-count warning.
        if (declared > 0 && total != declared && (prevStrings.isEmpty() || banks.size == prevStrings.size)) {
            out += "The tester holds $total readings; the unit record says $declared batteries."
        }

        return out
    }

    /**
     * Slots that cannot be real jar readings: voltage under 1 V, or an
     * impedance of 100 mΩ or more.
     */
    fun suspectSlots(bank: Bank): List<Int> =
        bank.readings
            .filter { r -> r.voltage < 1.0 || r.impedanceMilliOhm >= 100.0 }
            .map { it.index }

    /**
     * Fixed to Locale.US so month names do not follow the device locale.
     */
    private val fmt = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
}
