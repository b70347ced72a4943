package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * A string impedance test result: the string's label, the tester bank, when it was
 * tested, the reference impedance in milliohms and the per-jar results.
 */
@Serializable
data class StringTest(
    val label: String,
    val testerBank: Int,
    val testedAt: String = "",
    val referenceImpedanceMilliOhm: Double,
    val jars: List<JarResult>,
)
