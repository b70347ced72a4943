package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * When inReport is null, printed is true for every kind except DISPLAY; an explicit true or false
 * always wins.
 */
@Serializable
data class Photo(
    val id: String,
    val kind: PhotoKind,
    val file: String,
    val caption: String = "",
    val temperatureC: Double? = null,
    val takenAt: String = "",
    val aiReadAt: String = "",
    /** null = not chosen: follows the kind (DISPLAY is left out). true/false = the technician's choice. */
    val inReport: Boolean? = null,
) {
    /** Whether this photo goes into the report (with inReport null: every kind except DISPLAY). */
    val printed: Boolean get() = inReport ?: (kind != PhotoKind.DISPLAY)
}
