package com.rentania.upspm.core.battery

import com.rentania.upspm.core.ibex.JarReading

/**
 * Jar impedance limits derived from a healthy reference value. A reading at or above
 * [replaceMilliOhm] is REPLACE, at or above [warningMilliOhm] is WARNING, otherwise OK.
 */
data class ImpedanceThresholds(
    val referenceMilliOhm: Double,
    val warningFactor: Double = 1.25,
    val replaceFactor: Double = 1.5,
) {
    val warningMilliOhm: Double
        get() = referenceMilliOhm * warningFactor

    val replaceMilliOhm: Double
        get() = referenceMilliOhm * replaceFactor

    /**
     * REPLACE is tested first, so a reading past both limits is REPLACE. For example, a reference
     * of 4.0 gives limits of 5.0 and 6.0.
     */
    fun classify(impedanceMilliOhm: Double): JarStatus = when {
        impedanceMilliOhm >= replaceMilliOhm -> JarStatus.REPLACE
        impedanceMilliOhm >= warningMilliOhm -> JarStatus.WARNING
        else -> JarStatus.OK
    }

    fun classify(reading: JarReading): JarStatus = classify(reading.impedanceMilliOhm)
}
