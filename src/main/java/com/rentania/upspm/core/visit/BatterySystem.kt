package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** The visit's battery system. */
@Serializable
data class BatterySystem(
    val make: String = "",
    val model: String = "",
    val strings: Int = 0,
    val jarsPerString: Int = 0,
    val totalQuantity: Int = 0,
    val dateCode: String = "",
    val installedOn: String = "",
    val connectionType: String = "",
    val monitor: Boolean = false,
    val jumpers: String = "",
    val referenceImpedanceMilliOhm: List<Double> = emptyList(),
    val ampHours: Double? = null,
    val nominalVolts: Double = 12.0,
)
