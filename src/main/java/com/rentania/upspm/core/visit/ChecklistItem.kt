package com.rentania.upspm.core.visit

/** One item on the checklist. [column] is 1 or 2. */
data class ChecklistItem(
    val id: String,
    val text: String,
    val column: Int,
    val quickPicks: List<String> = listOf("Good", "N/A"),
)
