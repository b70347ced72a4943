/*
 * Holds one set of decoded device readings, some as per-phase lists whose entries may be null, and
 * turns them into display text. statusText names the set status bits, and parameters() builds an
 * ordered map from label id to formatted string, passing multi-phase integer lists through
 * phases().
 */
package com.rentania.upspm.core.generex

import java.util.Locale

/**
 * Decoded live state of a CS141MAX.
 */
data class Cs141Snapshot(
    val host: String,
    val outputPowerPercent: List<Int?>,
    val batteryCapacityPercent: Int?,
    val inputVoltage: List<Int?>,
    val temperatureC: Int?,
    val autonomyMinutes: Int?,
    val statusBits: Int,
    val batteryVoltage: Int?,
    val inputFrequency: List<Int?>,
    val powerFailCount: Int?,
    val activeAlarms: List<String>,
    val outputVoltage: List<Int?>,
    val outputCurrentA: List<Double?>,
    val bacs: BacsSnapshot?,
) {
    /**
     * Each checked bit adds its label in this fixed order. If none of the five bits is set, the
     * raw value is shown instead. For example, 0x000C gives "Output active, On battery" and 0x0002
     * gives "Status 2".
     */
    val statusText: String
        get() = buildList {
            if (statusBits and 0x0004 != 0) add("Output active")
            if (statusBits and 0x0001 != 0) add("On bypass")
            if (statusBits and 0x0008 != 0) add("On battery")
            if (statusBits and 0x0010 != 0) add("Battery low")
            if (statusBits and 0x0040 != 0) add("Battery test running")
        }.ifEmpty { listOf("Status $statusBits") }.joinToString(", ")

    /**
     * Generic key/value map of display fields (label id + value); fields without
     * a value are left out.
     */
    fun parameters(): Map<String, String> {
        // A linked map keeps insertion order, so display order follows the order of the put calls
        // below.
        val map = linkedMapOf<String, String>()

        fun put(id: String, value: String?) {
            if (value != null) map[id] = value
        }

        put("input_volts", phases(inputVoltage, "V"))
        // Only the first non-null frequency is shown. For example, 500 becomes "50.0 Hz" and 50
        // also becomes "50.0 Hz".
        put("input_hz", inputFrequency.firstOrNull { it != null }?.let { hz ->
            // Values above 100 are taken to be in 0.1 Hz units.
            val whole = hz.toDouble()
            String.format(Locale.US, "%.1f Hz", if (hz > 100) whole / 10.0 else whole)
        })
        put("output_volts", phases(outputVoltage, "V"))
        put(
            "output_amps",
            if (outputCurrentA.any { it != null })
                outputCurrentA.joinToString(" / ") { a ->
                    if (a != null) String.format(Locale.US, "%.1fA", a) else "-"
                }
            else null,
        )
        put(
            "output_load_percent",
            if (outputPowerPercent.any { it != null })
                outputPowerPercent.joinToString(" / ") { p -> if (p != null) "$p%" else "-" }
            else null,
        )
        put("battery_volts", batteryVoltage?.let { "${it}V" })
        put("battery_remain", batteryCapacityPercent?.let { "$it%" })
        put("temperature_c", temperatureC?.let { "$it C" })
        put("runtime_minutes", autonomyMinutes?.let { "$it min" })
        // The event and ups_status entries always get a value, so they are always in the map.
        put("event", if (activeAlarms.isEmpty()) "No active alarms" else activeAlarms.joinToString(", "))
        put("ups_status", statusText)

        return map
    }

    /**
     * A single present value is shown alone, so [230, null, null] gives "230V". Several present
     * values keep their positions, so [230, null, 231] gives "230V / - / 231V". An all-null list
     * gives null, and the caller then leaves the field out.
     */
    private fun phases(values: List<Int?>, unit: String): String? {
        val present = values.filterNotNull()
        if (present.isEmpty()) return null
        return if (present.size == 1) "${present[0]}$unit"
        else values.joinToString(" / ") { v -> if (v != null) "$v$unit" else "-" }
    }
}
