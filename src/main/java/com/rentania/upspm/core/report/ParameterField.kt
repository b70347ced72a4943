package com.rentania.upspm.core.report

/** One parameter on a unit's form page; [hint] is a sample display value. */
data class ParameterField(
    val id: String,
    val label: String,
    val group: String,
    val hint: String = "",
)
