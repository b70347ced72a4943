/*
 * Holds one visit finding as a serializable data record.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Only title lacks a default, so every other field may be omitted.
 */
@Serializable
data class Finding(
    val title: String,
    val detail: String = "",
    val priority: Priority = Priority.MONITOR,
    val partNumber: String = "",
    val quantity: Int = 0,
    val photoIds: List<String> = emptyList(),
)
