package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.Visit
import kotlin.math.pow

/**
 * Runtime-remaining estimate for a visit's UPS battery bank.
 *
 * The UPS's own remaining-runtime reading (e.g. "58 min", "4 h 20 m") is preferred when one of the known
 * parameters carries it. Otherwise a Peukert-based estimate is calculated from the battery data and load.
 */
object RuntimeEstimator {

    data class Estimate(val minutes: Double, val source: String, val text: String)

    // Where a UPS reports its own remaining-runtime figure, expressed as a time string.
    private val displayIds = listOf("m505", "runtime_minutes", "m504", "autonomy", "batt_runtime_a")

    fun fromVisit(visit: Visit): Estimate? {
        // Prefer the UPS's own runtime reading.
        for (id in displayIds) {
            // A missing or blank parameter yields null from parseMinutes, so the loop moves on to
            // the next id.
            val raw = visit.parameters[id]?.trim().orEmpty()
            parseMinutes(raw)?.let { return Estimate(it, "display", formatMinutes(it)) }
        }
        // Calculated fallback when the display reading is missing.
        return calculate(visit)
    }

    /** Peukert calculated minutes, or null. */
    @Suppress("LongParameterList")
    fun calculate(
        visit: Visit,
        peukert: Double = 1.15,
        inverterEfficiency: Double = 0.92,
        endVoltsPerCell: Double = 1.75,
    ): Estimate? {
        val b = visit.unit.battery
        val ratedAh = b.ampHours ?: return null
        val totalBlocks = b.totalQuantity?.takeIf { it > 0 } ?: return null
        // A missing or non-positive string count is treated as one string.
        val strings = b.strings?.takeIf { it > 0 } ?: 1
        // Integer division drops any remainder. For example, 40 blocks over 3 strings gives 13
        // blocks per string.
        val bps = totalBlocks / strings
        val blockV = b.nominalVolts?.takeIf { it > 0 } ?: 12.0
        val nominalDcV = bps * blockV

        val loadKw = loadKw(visit) ?: return null
        if (loadKw <= 0) return null
        val dcLoadW = (loadKw * 1000.0) / inverterEfficiency
        val currentA = dcLoadW / nominalDcV
        val stringCurrentA = currentA / strings

        // 20-hour rate Peukert: hours = 20 * (Ah / (I * 20))^k
        val minutes = (ratedAh / (stringCurrentA * 20.0)).pow(peukert) * 20.0 * 60.0
        // A NaN or infinite result gives no estimate, e.g. a negative Ah raised to the fractional
        // exponent.
        if (minutes.isNaN() || minutes.isInfinite()) return null
        return Estimate(minutes, "estimate", "~ ${formatMinutes(minutes)} (est.)")
    }

    /** Resolve the actual delivered load (kW) for runtime math. Priority:
     *   1. Explicit total kW (output_kw, m213)
     *   2. Sum of per-phase kW (out_kw_a/b/c, then load_kw_a/b/c), then p_total_kw_a
     *   3. Load % × rated kW
     * Returns null when there is nothing to compute a load from. */
    fun loadKw(visit: Visit): Double? {
        val p = visit.parameters
        // 1. Explicit total: output_kw or m213.
        loadKwNum(p["output_kw"])?.let { return it }
        loadKwNum(p["m213"])?.let { return it }
        // 2. Per-phase kW summed.
        val outKwIds = listOf("out_kw_a", "out_kw_b", "out_kw_c")
        // Phases without a number are skipped, so the sum covers only the phases that were
        // reported.
        val outKwVals = outKwIds.mapNotNull { loadKwNum(p[it]) }
        if (outKwVals.isNotEmpty()) return outKwVals.sum()
        val loadKwIds = listOf("load_kw_a", "load_kw_b", "load_kw_c")
        val loadKwVals = loadKwIds.mapNotNull { loadKwNum(p[it]) }
        if (loadKwVals.isNotEmpty()) return loadKwVals.sum()
        loadKwNum(p["p_total_kw_a"])?.let { return it }
        // 3. Load % × rated kW.
        val loadPct = loadKwNum(p["output_load_percent"])
            ?: loadKwNum(p["out_load_percent_a"])
            ?: loadKwNum(p["m228"])
        val kwRated = visit.unit.kw
        if (loadPct != null && kwRated != null) return kwRated * loadPct / 100.0
        return null
    }

    /**
     * Uses the first unsigned decimal in the text and ignores any unit, e.g. "12.4 kW" gives 12.4.
     */
    private fun loadKwNum(s: String?): Double? =
        s?.let { Regex("(\\d+(?:\\.\\d+)?)").find(it)?.groupValues?.get(1)?.toDoubleOrNull() }

    /**
     * Minutes from a time-unit reading ("58 min", "4 h 20 m", "1.5 hr"). Pure "h m" composites are summed;
     * bare numbers keep the single-unit fallback; unparsable is null.
     */
    fun parseMinutes(s: String): Double? {
        val t = s.lowercase().trim()
        if (t.isEmpty()) return null
        // "4 h 20 m" gives 260 and "1.5 hr" gives 90.
        Regex("(\\d+(?:\\.\\d+)?)\\s*h(?:r|ours?)?\\s*(\\d+)?\\s*m?").find(t)
            ?.takeIf { it.groupValues[1].isNotEmpty() && "h" in t }?.let {
                val hours = it.groupValues[1].toDouble()
                val mins = it.groupValues[2].toDoubleOrNull() ?: 0.0
                return hours * 60 + mins
            }
        val num = Regex("(\\d+(?:\\.\\d+)?)").find(t)?.groupValues?.get(1)?.toDoubleOrNull() ?: return null
        // With no recognised unit the number is taken as minutes, e.g. "90 sec" gives 1.5.
        return when {
            "sec" in t -> num / 60
            "hr" in t || "hour" in t -> num * 60
            else -> num
        }
    }

    /** "Xh Ym" when >= 60, else "X min". */
    fun formatMinutes(m: Double): String {
        // Rounding to the nearest minute happens before the split, so 125.6 gives "2h 6m".
        val rounded = Math.round(m).toInt()
        return if (rounded >= 60) {
            "${rounded / 60}h ${rounded % 60}m"
        } else {
            "$rounded min"
        }
    }
}
