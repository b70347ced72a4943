package com.rentania.upspm.core.battery

import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.visit.StringTest

/**
 * Indexes of jars that look suspect: voltage below 1.0 V, impedance at or
 * above 100 mΩ, or, when a positive reference is given, impedance above ten
 * times [referenceMilliOhm].
 */
fun suspectJars(
    readings: List<JarReading>,
    referenceMilliOhm: Double,
): List<Int> =
    readings
        .filter { r ->
            r.voltage < 1.0 ||
                r.impedanceMilliOhm >= 100.0 ||
                (referenceMilliOhm > 0.0 && r.impedanceMilliOhm > 10 * referenceMilliOhm)
        }
        .map { it.index }

/** Suspect jar numbers of this string test, judged against its reference impedance. */
fun StringTest.suspectJars(): List<Int> =
    suspectJars(
        jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) },
        referenceImpedanceMilliOhm,
    )

/**
 * Summarize one bank's per-jar readings: ranges, averages, and the WARNING
 * and REPLACE jar indexes derived from [thresholds].
 *
 * @throws IllegalArgumentException if [readings] is empty
 */
fun summarize(
    readings: List<JarReading>,
    thresholds: ImpedanceThresholds,
): StringSummary {
    // Checked up front because min() and max() would throw NoSuchElementException and average()
    // would give NaN on an empty list, instead of the documented IllegalArgumentException.
    require(readings.isNotEmpty()) { "No readings" }
    val impedances = readings.map { it.impedanceMilliOhm }
    val voltages = readings.map { it.voltage }
    // classify runs once per list for every jar, and each call yields a single status, so a jar
    // lands in at most one of warningJars and replaceJars.
    return StringSummary(
        jarCount = readings.size,
        minImpedance = impedances.min(),
        maxImpedance = impedances.max(),
        avgImpedance = impedances.average(),
        minVoltage = voltages.min(),
        maxVoltage = voltages.max(),
        avgVoltage = voltages.average(),
        warningJars = readings
            .filter { thresholds.classify(it) == JarStatus.WARNING }
            .map { it.index },
        replaceJars = readings
            .filter { thresholds.classify(it) == JarStatus.REPLACE }
            .map { it.index },
    )
}
