/*
 * Immutable status snapshot; lastError and busy may be omitted, defaulting to empty and false.
 */
package com.rentania.upspm.ui

data class AiStatus(
    val pending: Int,
    val online: Boolean,
    val ready: Boolean,
    val lastError: String = "",
    val busy: Boolean = false,
)
