package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One checklist item's state for a visit: a free-text comment and whether the item is flagged.
 */
@Serializable
data class ChecklistEntry(
    val itemId: String,
    val comment: String = "",
    val flagged: Boolean = false,
)
