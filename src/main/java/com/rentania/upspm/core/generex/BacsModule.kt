package com.rentania.upspm.core.generex

/** One battery module as reported by BACS. */
data class BacsModule(
    /** Module number. */
    val number: Int,
    /** Module temperature, °C. Null = no reading. */
    val temperatureC: Double?,
    /** Module voltage, V. Null = no reading. */
    val voltage: Double?,
    /** Internal module impedance, mΩ. Null = no reading. */
    val impedanceMilliOhm: Double?,
    /** Raw alarm flags. */
    val alarmFlags: Int,
    /** Equalizing level, percent. */
    val equalizingPercent: Int?,
) {
    /**
     * toStringTests keeps only modules where this is true and then uses !! on voltage and
     * impedance. Temperature and equalizing level are not required.
     */
    val hasReading: Boolean
        get() = voltage != null && impedanceMilliOhm != null
}
