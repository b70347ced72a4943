package com.rentania.upspm.core.visit

/**
 * Pure comparison of two visits, reporting jar count changes, jar impedance rises and
 * parameter movements that reach the given thresholds.
 */
object Comparison {

    /**
     * [previous] is the older visit, [current] the newer one. Only parameter values that
     * read as a number on both sides are comparable.
     */
    fun compare(
        previous: Visit,
        current: Visit,
        t: ComparisonThresholds = ComparisonThresholds(),
    ): List<Change> = buildList {
        // Strings are matched by label. A string present in only one visit is skipped, and a
        // repeated label keeps its last string.
        val prevStrings = previous.stringTests.associateBy { it.label }
        current.stringTests.forEach { cur ->
            val prev = prevStrings[cur.label] ?: return@forEach
            if (prev.jars.size != cur.jars.size) {
                add(Change.JarCountChange(cur.label, prev.jars.size, cur.jars.size))
            }
            val prevJars = prev.jars.associateBy { it.jar }
            cur.jars.forEach { jar ->
                val p = prevJars[jar.jar] ?: return@forEach
                // A zero or negative previous reading gives no usable ratio and would divide by
                // zero, so that jar is skipped.
                if (p.impedanceMilliOhm <= 0) return@forEach
                // Only rises are reported. A drop gives a negative fraction, which stays below any
                // positive threshold.
                val rise = (jar.impedanceMilliOhm - p.impedanceMilliOhm) / p.impedanceMilliOhm
                if (rise >= t.impedanceRiseFraction) {
                    add(Change.JarImpedanceRise(
                        cur.label, jar.jar, p.impedanceMilliOhm, jar.impedanceMilliOhm,
                    ))
                }
            }
        }
        t.parameterIds.forEach { id ->
            val before = toNumber(previous.parameters[id] ?: return@forEach) ?: return@forEach
            val after = toNumber(current.parameters[id] ?: return@forEach) ?: return@forEach
            // Change counts in either direction relative to the old value, so 200 to 180 gives
            // 0.1.
            if (before != 0.0 && kotlin.math.abs(after - before) / kotlin.math.abs(before)
                >= t.parameterChangeFraction
            ) {
                add(Change.ParameterChange(id, before, after))
            }
        }
    }

    /**
     * Takes the first number in the text, so "230 V" reads as 230.0. Text with no digits yields
     * null, and that parameter is skipped.
     */
    private fun toNumber(s: String): Double? =
        Regex("""-?\d+(\.\d+)?""").find(s)?.value?.toDoubleOrNull()
}
