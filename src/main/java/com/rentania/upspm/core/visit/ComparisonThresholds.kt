/*
 * Bundles comparison limits as fractions, 0.25 for impedance rise and 0.20 for parameter change,
 * plus five parameter ids.
 */
package com.rentania.upspm.core.visit

data class ComparisonThresholds(
    val impedanceRiseFraction: Double = 0.25,
    val parameterChangeFraction: Double = 0.20,
    val parameterIds: Set<String> = setOf(
        "output_kw",
        "output_load_percent",
        "battery_volts",
        "input_volts",
        "output_volts",
    ),
)
