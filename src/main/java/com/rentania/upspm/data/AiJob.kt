/*
 * Describes a serializable job record keyed by id and tied to a visit, with attempts starting at
 * zero.
 */
package com.rentania.upspm.data

import kotlinx.serialization.Serializable

/**
 * Input that omits the defaulted fields still decodes, falling back to those defaults.
 */
@Serializable
data class AiJob(
    val id: String,
    val kind: String,
    val visitId: String,
    val photoId: String = "",
    val createdAt: String = "",
    val attempts: Int = 0,
    val lastError: String = "",
)
