package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One UPS unit recorded for a visit.
 */
@Serializable
data class UpsUnit(
    val id: String,
    val nickname: String = "",
    val make: String = "",
    val series: String = "",
    val model: String = "",
    val serialNumber: String = "",
    val kva: Double? = null,
    val kw: Double? = null,
    val inputVoltage: String = "",
    val outputVoltage: String = "",
    val configuration: String = "",
    val manufacturedOn: String = "",
    val installedOn: String = "",
    val locationInSite: String = "",
    val battery: BatterySystem = BatterySystem(),
    val airFilterSize: String = "",
    val airFilterQuantity: Int = 0,
    val notes: String = "",
    val parameterLayout: String = "generic",
    val network: Map<String, String> = emptyMap(),
)
