/*
 * Models one fetch-apply round trip as idle, working on a host, failed with a message, or done
 * with a snapshot.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.generex.Cs141Snapshot

/** State of one fetch-apply round trip. */
sealed interface GenerexState {
    data object Idle : GenerexState
    data class Working(val host: String) : GenerexState
    data class Failed(val host: String, val message: String) : GenerexState
    data class Done(val snapshot: Cs141Snapshot, val appliedParameters: Int) : GenerexState
}
