package com.rentania.upspm.core.ibex

import java.time.LocalDateTime

/**
 * One test "bank" — a named battery string of jars with its text metadata,
 * optional alarm limits, test timestamp and jar readings.
 */
data class Bank(
    val number: Int,
    val name: String,
    val date: String,
    val place: String,
    val maker: String,
    val model: String,
    val capacity: String,
    val memo: String,
    /** The bank's own alarm limits; null when none is stored (leading bytes `FF FF`). */
    val alarm: AlarmProfile?,
    /** Test timestamp, or null when none is stored or it is invalid. */
    val testedAt: LocalDateTime?,
    /** Readings of the non-blank jar slots, in slot order; empty when never read. */
    val readings: List<JarReading>,
) {
    /** Number of stored readings. */
    val jarCount: Int get() = readings.size
    /**
     * True when every jar slot was blank, even if the header still carries text, alarm limits or a
     * timestamp; banksWithData drops such banks on this flag.
     */
    val isEmpty: Boolean get() = readings.isEmpty()
}
