package com.rentania.upspm.core.visit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * units/<unitId>.json: site + unit + the capture time of the newest visit. [asOf] is stored under
 * the key data.UnitRecord uses for its lastVisitAt, since both write that file.
 */
@Serializable
data class UnitSnapshot(
    val unit: UpsUnit,
    val site: Site,
    @SerialName("lastVisitAt") val asOf: String = "",
)
