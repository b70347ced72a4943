package com.rentania.upspm.core.ibex

/**
 * One alarm profile: a reference value plus percent thresholds.
 *
 * The dump header holds four named auto profiles; each bank header can also
 * carry its own profile.
 */
data class AlarmProfile(
    val name: String,
    /** Reference value the percentages are computed against. */
    val referenceRaw: Int,
    /** Impedance warn/fail thresholds, percent. */
    val impedanceWarnPercent: Int,
    val impedanceFailPercent: Int,
    /** Voltage high/low thresholds, percent. */
    val voltageHighPercent: Int,
    val voltageLowPercent: Int,
    /** Temperature limit, or 199 meaning "not used". */
    val temperatureLimit: Int,
)
