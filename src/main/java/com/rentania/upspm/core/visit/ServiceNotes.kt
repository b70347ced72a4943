package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** Free-text service notes. */
@Serializable
data class ServiceNotes(
    val inspection: String = "",
    val measurements: String = "",
    val batteries: String = "",
    val checklist: String = "",
    val outlook: String = "",
)
