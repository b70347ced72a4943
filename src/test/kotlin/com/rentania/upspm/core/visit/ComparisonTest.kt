package com.rentania.upspm.core.visit

import org.junit.Assert.assertEquals
import org.junit.Test

class ComparisonTest {
    private val unit = UpsUnit("u1")
    private fun visit(params: Map<String, String>, vararg strings: StringTest) =
        Visit("v", "u1", unit = unit, parameters = params, stringTests = strings.toList())
    private fun string(label: String, vararg imp: Double) =
        StringTest(label, 101, referenceImpedanceMilliOhm = 2.0, jars = imp.mapIndexed { i, z -> JarResult(i + 1, z, 13.0) })

    @Test fun jarsAndStrings() {
        // Jar 1 rises exactly 25% (reported), jar 2 rises 20% (not), jar 3 drops (not), jar 4 had a zero
        // reading (skipped); jar 5 is new. String B exists only now and is skipped.
        val prev = visit(emptyMap(), string("A", 2.0, 2.0, 3.0, 0.0))
        val cur = visit(emptyMap(), string("A", 2.5, 2.4, 2.0, 9.0, 9.0), string("B", 1.0))
        assertEquals(listOf(
            Change.JarCountChange("A", 4, 5),
            Change.JarImpedanceRise("A", 1, 2.0, 2.5),
        ), Comparison.compare(prev, cur))
        assertEquals("String A jar 1 impedance rose 25% (2.000 to 2.500 mOhm)",
            Change.JarImpedanceRise("A", 1, 2.0, 2.5).message)
    }

    @Test fun parametersMoveEitherWayFromTheFirstNumber() {
        val prev = visit(mapOf("input_volts" to "480 V", "output_volts" to "200", "battery_volts" to "540V",
            "output_kw" to "n/a", "output_load_percent" to "0", "m505" to "10"))
        val cur = visit(mapOf("input_volts" to "384 V", "output_volts" to "180", "battery_volts" to "600V",
            "output_kw" to "12", "output_load_percent" to "50", "m505" to "99"))
        // 480->384 is -20% (reported), 200->180 is -10%, 540->600 is +11%; text, zero and untracked ids are skipped.
        val changes = Comparison.compare(prev, cur)
        assertEquals(listOf(Change.ParameterChange("input_volts", 480.0, 384.0)), changes)
        assertEquals("input_volts changed -20% (480.0 to 384.0)", changes[0].message)
    }
}
