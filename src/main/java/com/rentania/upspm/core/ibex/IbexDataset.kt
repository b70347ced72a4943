package com.rentania.upspm.core.ibex

import java.time.LocalDateTime

/**
 * Root of a parsed IBEX inside-memory dump.
 *
 * [exportedAt] is the export timestamp; the parser does not decode it yet,
 * so it is null for parsed dumps.
 */
data class IbexDataset(
    val exportedAt: LocalDateTime?,
    /** The four auto profiles stored in the dump header. */
    val alarms: List<AlarmProfile>,
    /**
     * All ten bank slots, in the dump's order (index 0 → bank 1), including
     * slots without readings (see [banksWithData]).
     */
    val banks: List<Bank>,
) {
    /** Only the banks that hold at least one reading. */
    val banksWithData: List<Bank> get() = banks.filter { !it.isEmpty }
}
