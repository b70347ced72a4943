package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * A battery test record kept with a visit.
 */
@Serializable
data class BatteryTestRecord(
    /** Test method; a blank method means no test was recorded. */
    val method: String = "",
    val durationMinutes: Double? = null,
    val loadPercent: Double? = null,
    val startVolts: Double? = null,
    val endVolts: Double? = null,
    /** Overall result of the test. */
    val result: String = "",
    val notes: String = "",
    val performedAt: String = "",
) {
    /**
     * Whitespace-only counts as blank, so a record with readings but no method name is treated as
     * absent.
     */
    val isPresent: Boolean get() = method.isNotBlank()
}
