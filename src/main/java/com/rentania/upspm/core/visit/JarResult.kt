/*
 * Serializable record pairing an integer jar value with its impedance and voltage.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

@Serializable
data class JarResult(
    val jar: Int,
    val impedanceMilliOhm: Double,
    val voltage: Double,
)
