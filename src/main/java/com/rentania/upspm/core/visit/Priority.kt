/*
 * Three urgency levels, stored by constant name, so renaming one breaks saved data.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

@Serializable
enum class Priority { IMMEDIATE, NEXT_VISIT, MONITOR }
