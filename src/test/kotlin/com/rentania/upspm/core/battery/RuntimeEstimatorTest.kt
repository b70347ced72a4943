/*
 * Checks RuntimeEstimator: fromVisit prefers a runtime read from the display and otherwise
 * estimates one from the load and the battery system. parseMinutes, formatMinutes and the load
 * sources are also checked.
 */
package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RuntimeEstimatorTest {
    /**
     * An 80 kW unit with 100 Ah batteries, 2 strings and 80 blocks, which is 40 blocks per string.
     */
    private val unit = UpsUnit("u1", kw = 80.0, battery = BatterySystem(ampHours = 100.0, strings = 2, totalQuantity = 80))
    private fun visit(vararg p: Pair<String, String>, u: UpsUnit = unit) = Visit("v", "u1", unit = u, parameters = mapOf(*p))

    @Test fun displayReadingWins() {
        // With m505 blank, runtime_minutes is used: "4 h 20 m" is 260 minutes, sourced "display",
        // and output_kw is ignored.
        assertEquals(RuntimeEstimator.Estimate(260.0, "display", "4h 20m"),
            RuntimeEstimator.fromVisit(visit("m505" to " ", "runtime_minutes" to "4 h 20 m", "output_kw" to "44.16")))
        // Hours are multiplied by 60, seconds divided by 60, and "--" gives null.
        assertEquals(listOf(90.0, 1.5, 58.0, null), listOf("1.5 hr", "90 sec", "58 min", "--").map(RuntimeEstimator::parseMinutes))
        // 125.6 minutes is shown as hours and rounded minutes, "2h 6m"; under an hour it becomes
        // "59 min".
        assertEquals(listOf("2h 6m", "59 min"), listOf(125.6, 59.4).map(RuntimeEstimator::formatMinutes))
    }

    @Test fun peukertFromLoad() {
        // 40 blocks of 12 V per string = 480 V; 88.32 kW / 0.92 = 96 kW -> 200 A, 100 A per string.
        val e = RuntimeEstimator.fromVisit(visit("output_kw" to "88.32 kW", "out_kw_a" to "1"))!!
        // The 88.32 from output_kw drives the estimate rather than the 1 from out_kw_a.
        assertEquals(38.282, e.minutes, 0.001)
        assertEquals("estimate" to "~ 38 min (est.)", e.source to e.text)
        // A battery with only a block count set yields no estimate.
        assertNull(RuntimeEstimator.fromVisit(visit("output_kw" to "10", u = unit.copy(battery = BatterySystem(totalQuantity = 40)))))
    }

    @Test fun loadSources() {
        // out_kw_a plus out_kw_b gives 10 + 12.5 = 22.5, and load_kw_a is not added.
        assertEquals(22.5, RuntimeEstimator.loadKw(visit("out_kw_a" to "10", "out_kw_b" to "12.5 kW", "load_kw_a" to "99"))!!, 1e-9)
        // 50% of the unit's 80 kW is 40; without a unit kW the percentage gives null.
        assertEquals(40.0, RuntimeEstimator.loadKw(visit("output_load_percent" to "50%"))!!, 1e-9)
        assertNull(RuntimeEstimator.loadKw(visit("output_load_percent" to "50%", u = unit.copy(kw = null))))
    }
}
