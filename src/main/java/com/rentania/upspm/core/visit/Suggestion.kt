package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * A suggested set of values, staged in the visit JSON.
 *
 *  - [values]: generic key→string answers.
 *  - [confidence]/[labels]: optional per-key confidence and display label.
 *  - [batteryTest] / [strings]: optional structured test results.
 */
@Serializable
data class Suggestion(
    val id: String,
    val kind: String,
    val source: String,
    val values: Map<String, String>,
    val confidence: Map<String, String> = emptyMap(),
    val labels: Map<String, String> = emptyMap(),
    val note: String = "",
    val createdAt: String = "",
    val batteryTest: BatteryTestRecord? = null,
    val strings: List<StringTest> = emptyList(),
)
