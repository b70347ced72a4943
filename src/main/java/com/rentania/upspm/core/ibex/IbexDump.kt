package com.rentania.upspm.core.ibex

import java.time.LocalDateTime

/**
 * Parser for IBEX inside-memory dumps.
 *
 * Layout: a 4-byte ASCII signature, four 30-byte auto profiles starting at
 * offset 104, ten 90-byte bank headers starting at 224, then 48 six-byte jar
 * records per bank starting at 1124 (bank k's records form one consecutive
 * 288-byte block).
 *
 * Blank jar records (first three bytes `FF`) are skipped and values are kept
 * as stored. Only a too-short dump or a wrong signature throws
 * [FormatException].
 */
object IbexDump {

    /**
     * Extends IllegalArgumentException, so callers catching that type also catch format errors.
     */
    class FormatException(message: String) : IllegalArgumentException(message)

    /** Expected dump size in bytes. */
    const val EXPECTED_SIZE = 4100

    /** ASCII signature at offset 0x0000. */
    const val SIGNATURE = "pqmJ"

    // --- Layout constants ------------------------------------------------------

    /** Number of auto-profile slots stored in the header. */
    const val ALARM_COUNT = 4
    /** Offset of the first auto-profile slot. */
    const val ALARM_OFFSET = 0x68
    /** Stride between consecutive auto-profile slots. */
    const val ALARM_STRIDE = 0x1E
    /** Temperature-limit value meaning "not used". */
    const val TEMP_NONE = 0xC7

    /** Number of per-bank header blocks. */
    const val BANK_COUNT = 10
    /** First bank header starts right after the four auto profiles. */
    const val BANK_OFFSET = ALARM_OFFSET + ALARM_COUNT * ALARM_STRIDE
    /** Stride between consecutive bank headers. */
    const val BANK_STRIDE = 0x5A
    /** 0x46 bytes of padded text, then the per-bank alarm profile. */
    const val BANK_TEXT_LENGTH = 0x46
    /** Length of one text field inside a bank header. */
    const val BANK_FIELD_LENGTH = 10

    /** Jar record slots per bank. */
    const val SLOTS_PER_BANK = 48
    /** One jar record: voltage U24 (/10000), resistance U16 (/1000), temperature U8. */
    const val RECORD_SIZE = 6
    /** First 6-byte record slot, right after the ten bank headers. */
    const val RECORD_OFFSET = BANK_OFFSET + BANK_COUNT * BANK_STRIDE

    /**
     * Parse a dump. Throws [FormatException] for a too-short dump or a bad
     * signature; everything inside is read leniently.
     */
    fun parse(bytes: ByteArray): IbexDataset {
        // The last byte read is the end of bank 10's records: 1124 + 10 × 288 = 4004 = 4100 − 96.
        // Shorter input would index past the end, so it is rejected here.
        if (bytes.size < EXPECTED_SIZE - 96) {
            throw FormatException("Dump too short: ${bytes.size} bytes (expected ${EXPECTED_SIZE})")
        }
        // Runs after the length check, so bytes 0..3 are known to exist.
        val signature = String(bytes, 0, 4, Charsets.US_ASCII)
        if (signature != SIGNATURE) {
            throw FormatException("Bad signature '$signature' (expected '$SIGNATURE')")
        }

        val alarms = (0 until ALARM_COUNT).map { parseAlarm(bytes, ALARM_OFFSET + it * ALARM_STRIDE) }
        // Always ten entries, blank banks included, so list index + 1 stays the bank number.
        val banks = (0 until BANK_COUNT).map { parseBank(bytes, it) }

        // The export timestamp is not decoded; left null.
        return IbexDataset(exportedAt = null, alarms = alarms, banks = banks)
    }

    // --- Field helpers ---------------------------------------------------------

    private fun ByteArray.u8(at: Int): Int = this[at].toInt() and 0xFF
    /**
     * Little-endian: low byte first.
     */
    private fun ByteArray.u16(at: Int): Int = u8(at) or (u8(at + 1) shl 8)
    private fun ByteArray.u24(at: Int): Int = u16(at) or (u8(at + 2) shl 16)

    /** ASCII field with trailing whitespace trimmed. */
    private fun ByteArray.text(at: Int, len: Int): String =
        String(this, at, len, Charsets.US_ASCII).trimEnd()

    /**
     * Parse the seven alarm bytes at [at]: `ref u16LE`, impedance warn/fail,
     * voltage high/low, temp.
     * Returns null when the leading two bytes are `FF FF` (an "unused" slot).
     */
    private fun parseAlarmBinary(name: String, bytes: ByteArray, at: Int): AlarmProfile? {
        // A stored reference of 0xFFFF is indistinguishable from an unused slot.
        if (bytes.u8(at) == 0xFF && bytes.u8(at + 1) == 0xFF) return null
        return AlarmProfile(
            name = name,
            referenceRaw = bytes.u16(at),
            impedanceWarnPercent = bytes.u8(at + 2),
            impedanceFailPercent = bytes.u8(at + 3),
            voltageHighPercent = bytes.u8(at + 4),
            voltageLowPercent = bytes.u8(at + 5),
            temperatureLimit = bytes.u8(at + 6),
        )
    }

    /** An auto profile = 10-byte text name + the alarm bytes; an unused slot yields all zeros. */
    private fun parseAlarm(bytes: ByteArray, at: Int): AlarmProfile {
        val name = bytes.text(at, 10)
        // Auto slots never come back null, so alarms always has exactly four entries.
        return parseAlarmBinary(name, bytes, at + 10) ?: AlarmProfile(name, 0, 0, 0, 0, 0, 0)
    }

    /**
     * Parse bank [bankIndex] (0..9) from its 90-byte header block plus its share
     * of the shared record area.
     */
    private fun parseBank(bytes: ByteArray, bankIndex: Int): Bank {
        // Bank 9 starts at 224 + 9 × 90 = 1034 and ends at 1124, where the records begin.
        val bankOffset = BANK_OFFSET + bankIndex * BANK_STRIDE

        // Text metadata: seven 10-byte fields.
        fun field(n: Int) = bytes.text(bankOffset + n * BANK_FIELD_LENGTH, BANK_FIELD_LENGTH)

        // Alarm bytes follow the text.
        val alarm = parseAlarmBinary("", bytes, bankOffset + BANK_TEXT_LENGTH)

        // Test timestamp: 10 bytes after the start of the alarm bytes.
        val timestampOffset = bankOffset + BANK_TEXT_LENGTH + 10
        // Six bytes at +80..+85, so they stay inside the 90-byte header.
        val testedAt = parseTimestamp(bytes, timestampOffset)

        val readings = ArrayList<JarReading>(SLOTS_PER_BANK)
        // slots whose first three bytes are FF are blank and skipped
        val recordsStart = RECORD_OFFSET + bankIndex * SLOTS_PER_BANK * RECORD_SIZE
        for (slot in 0 until SLOTS_PER_BANK) {
            // Bank k's block starts at 1124 + k × 288.
            val r = recordsStart + slot * RECORD_SIZE
            // Only the three voltage bytes mark a blank. A real reading of 0xFFFFFF (1677.7215 V)
            // cannot be stored.
            val blank = bytes.u8(r) == 0xFF && bytes.u8(r + 1) == 0xFF && bytes.u8(r + 2) == 0xFF
            if (blank) continue
            // Position is slot + 1, so skipped blanks leave gaps in the numbering. For example,
            // bytes 10 27 00 E8 03 19 read as 1.0 V, 1.0 resistance and temperature 25.
            readings.add(
                JarReading(
                    index = slot + 1,
                    voltage = bytes.u24(r) / 10_000.0,
                    impedanceMilliOhm = bytes.u16(r + 3) / 1_000.0,
                    temperatureRaw = bytes.u8(r + 5),
                )
            )
        }

        return Bank(
            number = bankIndex + 1,
            name = field(0),
            date = field(1),
            place = field(2),
            maker = field(3),
            model = field(4),
            capacity = field(5),
            memo = field(6),
            alarm = alarm,
            testedAt = testedAt,
            readings = readings,
        )
    }

    /**
     * Decode `YY MM DD HH MM SS` at [at]. Returns null when the year byte is
     * `FF`, a field is out of range or the date is invalid; seconds outside
     * 0..59 read as 0.
     */
    private fun parseTimestamp(bytes: ByteArray, at: Int): LocalDateTime? {
        val y = bytes.u8(at)
        val mo = bytes.u8(at + 1)
        val d = bytes.u8(at + 2)
        val h = bytes.u8(at + 3)
        val mi = bytes.u8(at + 4)
        val s = bytes.u8(at + 5)
        // The year byte is offset from 2000, so 0..254 map to 2000..2254.
        if (y == 0xFF || mo !in 1..12 || d !in 1..31 || h > 23 || mi > 59) return null
        // Impossible dates such as 31 February make LocalDateTime.of throw, and runCatching turns
        // that into null. Seconds are never negative, so only values above 59 become 0.
        return runCatching { LocalDateTime.of(2000 + y, mo, d, h, mi, if (s in 0..59) s else 0) }.getOrNull()
    }
}
