package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** Signature block. */
@Serializable
data class Signature(
    val name: String = "",
    val title: String = "",
    val imageFile: String = "",
    val signedAt: String = "",
)
