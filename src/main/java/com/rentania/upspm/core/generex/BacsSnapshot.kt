package com.rentania.upspm.core.generex

import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest

/**
 * One BACS reading: global alarm flags, per-string currents (null where no
 * string is present) and the individual modules.
 */
data class BacsSnapshot(
    val alarmFlags: Int,
    val stringCurrentsA: List<Double?>,
    val modules: List<BacsModule>,
) {
    /** How many parallel strings the BACS detected (>= 1). */
    val stringCount: Int
        get() = stringCurrentsA.count { it != null }.coerceAtLeast(1)

    /**
     * Map the modules that have a reading onto [StringTest]s by splitting them
     * into consecutive groups of equal size, aiming at [strings] groups
     * (defaults to [stringCount]).
     *
     * String names are letters from 'A' in group order ("A", "B", "C", ...),
     * bank ids count up from 101, and the jar index within a string is the
     * module's 1-based position in its group.
     */
    fun toStringTests(
        referenceMilliOhm: Double,
        testedAt: String,
        strings: Int = stringCount,
    ): List<StringTest> {
        // Modules without a reading are dropped before grouping, so jar numbers count readable
        // modules only and can differ from module numbers.
        val readable = modules.filter { it.hasReading }
        if (readable.isEmpty()) return emptyList()
        // Ceiling division, for example 10 modules and 3 strings give 4 per group, so groups of 4,
        // 4 and 2. With 9 modules and 4 strings it gives 3 per group and only 3 groups. The floor
        // of 1 keeps chunked() from failing on a non-positive size.
        val perString = kotlin.math.ceil(
            readable.size.toDouble() / strings
        ).toInt().coerceAtLeast(1)
        return readable.chunked(perString).mapIndexed { groupIndex, group ->
            StringTest(
                label = ('A' + groupIndex).toString(),
                testerBank = 100 + groupIndex + 1,
                testedAt = testedAt,
                referenceImpedanceMilliOhm = referenceMilliOhm,
                jars = group.mapIndexed { i, module ->
                    JarResult(
                        jar = i + 1,
                        impedanceMilliOhm = module.impedanceMilliOhm!!,
                        voltage = module.voltage!!,
                    )
                },
            )
        }
    }
}
