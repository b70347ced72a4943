package com.rentania.upspm.core.ibex

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor

/**
 * One battery's stored reading: impedance in mΩ and voltage as the
 * tester stored them, plus the raw temperature code.
 */
data class JarReading(
    /** 1-based position the tester files the battery under. */
    val index: Int,
    val impedanceMilliOhm: Double,
    val voltage: Double,
    /** Raw °C code; 199 is the tester's "no value" sentinel. */
    val temperatureRaw: Int? = null,
) {
    /** Impedance as the tester presents it: significant digits, floored. */
    val impedanceDisplay: Double
        get() {
            // Keeps three significant digits for values from 1 to 999: 123.456 gives 123.4, 12.345
            // gives 12.34, and 1.2345 gives 1.234.
            val scale = when {
                impedanceMilliOhm >= 100 -> 10.0
                impedanceMilliOhm >= 10 -> 100.0
                else -> 1000.0
            }
            // The 1e-6 nudge stops a product that lands just under a whole number from flooring a
            // digit too low.
            return floor(impedanceMilliOhm * scale + 1e-6) / scale
        }

    /** Voltage rounded half-up to two places. */
    val voltageDisplay: Double get() =
        BigDecimal.valueOf(voltage).setScale(2, RoundingMode.HALF_UP).toDouble()

    /** True when the tester reported a real measured temperature. */
    val hasTemperature: Boolean get() = temperatureRaw != null && temperatureRaw != 199
}
