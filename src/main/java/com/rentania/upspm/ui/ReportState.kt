package com.rentania.upspm.ui

import java.io.File

/** State of building a report. */
sealed interface ReportState {
    data object Idle : ReportState
    data class Working(val step: String = "Building the report...") : ReportState
    /** The report was built into [file]. */
    data class Done(val file: File) : ReportState
    /** The report was not built; [reasons] says why. */
    data class Blocked(val reasons: List<String>) : ReportState
    /**
     * Holds a single message, unlike Blocked, which lists every reason the report was not built.
     */
    data class Failed(val message: String) : ReportState
}
