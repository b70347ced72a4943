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
    /** null = sensinsiz: yonergadan hesaplanadi (DISPLAY chiqmaydi). true/false = tech tanlovi. */
    val inReport: Boolean? = null,
) {
    /** Yakuniy: bu rasm hisobotga chiqadi mi (null -> DISPLAY emas). */
    val printed: Boolean get() = inReport ?: (kind != PhotoKind.DISPLAY)
}
