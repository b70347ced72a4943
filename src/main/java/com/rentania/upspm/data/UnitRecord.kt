package com.rentania.upspm.data

import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import kotlinx.serialization.Serializable

/** A unit we return to. Remembers its site and when it was last serviced. */
@Serializable
data class UnitRecord(
    val unit: UpsUnit,
    val site: Site,
    val lastVisitId: String = "",
    val lastVisitAt: String = "",
)
