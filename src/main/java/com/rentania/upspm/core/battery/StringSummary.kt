package com.rentania.upspm.core.battery

/**
 * Per-string battery bank roll-up: impedance and voltage min/max/average, plus the jars flagged
 * for warning or replacement.
 */
data class StringSummary(
    val jarCount: Int,
    val minImpedance: Double,
    val maxImpedance: Double,
    val avgImpedance: Double,
    val minVoltage: Double,
    val maxVoltage: Double,
    val avgVoltage: Double,
    val warningJars: List<Int>,
    val replaceJars: List<Int>,
) {
    /** Worst status among the string's flagged jars. */
    val worstStatus: JarStatus
        get() = when {
            // The status comes only from the flagged jar lists, and REPLACE outranks WARNING.
            replaceJars.isNotEmpty() -> JarStatus.REPLACE
            warningJars.isNotEmpty() -> JarStatus.WARNING
            else -> JarStatus.OK
        }
}
