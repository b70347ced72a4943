/*
 * Checks how impedance readings are graded against a reference value, what the summary of a set of
 * jar readings holds, and which jars are picked as suspect with and without a reference.
 */
package com.rentania.upspm.core.battery

import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import org.junit.Assert.assertEquals
import org.junit.Test

class ThresholdsTest {
    @Test fun classifyAndSummarize() {
        // With a reference of 4.0, the asserts put WARNING at 5.0 (125% of 4.0) and REPLACE at 6.0
        // (150%), so 4.99 stays OK.
        val t = ImpedanceThresholds(4.0)
        assertEquals(listOf(JarStatus.OK, JarStatus.WARNING, JarStatus.REPLACE, JarStatus.REPLACE),
            listOf(4.99, 5.0, 6.0, 9.0).map { t.classify(it) })
        val s = summarize(listOf(JarReading(1, 4.0, 13.0), JarReading(2, 5.5, 12.0), JarReading(3, 6.5, 14.0)), t)
        // The mean impedance (4.0 + 5.5 + 6.5) / 3 is 16/3 and the mean voltage (13 + 12 + 14) / 3
        // is 13.0. Jar 2 at 5.5 lands in the warning list and jar 3 at 6.5 in the replace list.
        assertEquals(StringSummary(3, 4.0, 6.5, 16.0 / 3, 12.0, 14.0, 13.0, listOf(2), listOf(3)), s)
        assertEquals(JarStatus.REPLACE, s.worstStatus)
        // worstStatus follows the jar lists: with no replace jars it drops to WARNING.
        assertEquals(JarStatus.WARNING, s.copy(replaceJars = emptyList()).worstStatus)
        assertEquals("No readings", runCatching { summarize(emptyList(), t) }.exceptionOrNull()?.message)
    }

    @Test fun suspectJars() {
        val test = StringTest("A", 101, referenceImpedanceMilliOhm = 5.0, jars = listOf(
            JarResult(1, 4.0, 13.0), JarResult(2, 4.0, 0.9), JarResult(3, 50.0, 13.0), JarResult(4, 51.0, 13.0)))
        // Jar 2 is picked for its 0.9 V voltage and jar 4 for its 51.0 impedance, while jar 3 at
        // 50.0 is not picked.
        assertEquals(listOf(2, 4), test.suspectJars())
        // Without a reference only the absolute limits apply.
        assertEquals(listOf(2), suspectJars(listOf(JarReading(1, 99.9, 1.0), JarReading(2, 100.0, 13.0)), 0.0))
    }
}
