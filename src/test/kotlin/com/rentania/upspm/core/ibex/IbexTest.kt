/*
 * Builds a synthetic memory image of the impedance meter and checks the binary dump parser, the
 * streaming receiver that finds the image start by its signature, and the tab-separated export
 * parser. image() fills 4100 bytes with 0xFF, then writes the signature, one alarm profile, bank
 * 1's ten-byte text fields, its time stamp and two jar slots at fixed offsets. The transfer test
 * feeds that image in uneven chunks, with noise before it and spare bytes after it.
 */
package com.rentania.upspm.core.ibex

import java.time.LocalDateTime
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IbexTest {
    /** A 4100-byte memory image: one auto profile, bank 1 with a name, a time stamp and two of three slots read. */
    private fun image(): ByteArray {
        // The 0xFF fill leaves every slot and profile that is not written looking empty to the
        // parser.
        val b = ByteArray(IbexDump.EXPECTED_SIZE) { 0xFF.toByte() }
        fun put(at: Int, vararg v: Int) = v.forEachIndexed { i, x -> b[at + i] = x.toByte() }
        // Text fields are ten bytes wide, padded with spaces.
        fun text(at: Int, s: String) = s.padEnd(10).forEachIndexed { i, c -> b[at + i] = c.code.toByte() }
        text(0, "pqmJ")
        text(0x68, "AUTO1")
        // 0xD0, 0x07 low byte first is 2000 and 0xC7 is 199, as the profile assert below expects.
        put(0x68 + 10, 0xD0, 0x07, 25, 50, 10, 12, 0xC7)
        (0 until 7).forEach { text(224 + it * 10, listOf("UPS-A", "2026/05/14", "Server rm", "CSB", "HRL12", "100Ah", "memo")[it]) }
        put(224 + 80, 26, 5, 14, 9, 30, 75)                 // seconds out of range read as 0
        put(1124, 0x10, 0x27, 0x00, 0xE8, 0x03, 0x19)       // 1.0 V, 1.0 mOhm, 25 C
        // Slots are six bytes each, so 1124 + 12 is jar 3's slot; jar 2's slot keeps the 0xFF fill
        // and yields no reading.
        put(1124 + 12, 0x58, 0x0F, 0x02, 0x29, 0x09, 0xC7)  // 13.5 V, 2.345 mOhm, no temperature
        return b
    }

    @Test fun dump() {
        val d = IbexDump.parse(image())
        assertEquals(AlarmProfile("AUTO1", 2000, 25, 50, 10, 12, 199), d.alarms[0])
        // Four profiles come back even though only the first was written.
        assertEquals(4, d.alarms.size)
        assertEquals(0, d.alarms[1].referenceRaw)
        // Ten banks always come back, but only bank 1 has data.
        assertEquals(10, d.banks.size)
        val bank = d.banksWithData.single()
        assertEquals(listOf(1, "UPS-A", "2026/05/14", "Server rm", "CSB", "HRL12", "100Ah", "memo"),
            listOf(bank.number, bank.name, bank.date, bank.place, bank.maker, bank.model, bank.capacity, bank.memo))
        assertNull(bank.alarm)
        assertEquals(LocalDateTime.of(2026, 5, 14, 9, 30, 0), bank.testedAt)
        assertEquals(listOf(JarReading(1, 1.0, 1.0, 25), JarReading(3, 2.345, 13.5, 199)), bank.readings)
        assertEquals(listOf(true, false), bank.readings.map { it.hasTemperature })
        // Bank 2 has an unwritten time stamp, which reads as null.
        assertNull(d.banks[1].testedAt)
    }

    @Test fun dumpRejections() {
        // 4003 bytes is short of the expected 4100.
        val short = runCatching { IbexDump.parse(image().copyOf(4003)) }.exceptionOrNull()
        assertTrue(short is IbexDump.FormatException)
        val bad = image().also { it[0] = 'P'.code.toByte() }
        assertEquals("Bad signature 'PqmJ' (expected 'pqmJ')", runCatching { IbexDump.parse(bad) }.exceptionOrNull()?.message)
    }

    @Test fun transferReassemblesFromTheSignature() {
        val img = image()
        val r = IbexTransferReceiver()
        // Noise before the signature, the signature split across chunks, odd chunk sizes, bytes past the end.
        assertFalse(r.feed("zzpq".toByteArray()))
        // The chunk resumes at "mJ", so the receiver now holds 1000 bytes.
        assertFalse(r.feed(img.copyOfRange(2, 1000)))
        assertEquals("Transfer incomplete: 1000 of 4100 bytes", runCatching { r.image() }.exceptionOrNull()?.message)
        val tail = img.copyOfRange(1000, img.size) + ByteArray(50)
        // The 50 bytes past the 4100-byte image are ignored, and the call reports completion.
        assertTrue(r.feed(tail, tail.size))
        assertArrayEquals(img, r.image())
        assertEquals(1f, r.progress)
        assertEquals(2, IbexDump.parse(r.image()).banksWithData.single().jarCount)
        r.reset()
        // After reset, a chunk that starts past the signature is not counted.
        assertFalse(r.feed(img.copyOfRange(4, 100)))
        assertEquals(0, r.received)
    }

    @Test fun export() {
        val text = listOf(
            "IBEX Impedance Data", "Time 2026/05/14 09:30:15",
            "NAME\tUPS-A\t\t\tUPS-B\t\t", "MAKER\tCSB",
            "Cell 1\t2.345\t13.41\t25\t3.1\t13.2\t-----",
            "Cell 2\t-----\t-----\t-----\t3.3\tbad\t",
            "Cell x\t1\t1\t1",
        ).joinToString("\r\n")
        val d = IbexExport.parse(text)
        assertEquals(LocalDateTime.of(2026, 5, 14, 9, 30, 15), d.exportedAt)
        assertEquals(10, d.banks.size)
        val (a, b) = d.banksWithData
        // Each bank takes three columns (impedance, voltage, temperature), so UPS-B in the fourth
        // column is bank 2. The MAKER row only fills bank 1.
        assertEquals(listOf("UPS-A", "CSB", "UPS-B", ""), listOf(a.name, a.maker, b.name, b.maker))
        assertEquals(listOf(JarReading(1, 2.345, 13.41, 25)), a.readings)
        assertTrue(a.readings[0].hasTemperature)
        // "-----" as a temperature stores 199, an unparsable voltage becomes 0.0, a row of dashes
        // gives no reading, and the "Cell x" row is skipped.
        assertEquals(listOf(JarReading(1, 3.1, 13.2, 199), JarReading(2, 3.3, 0.0, 199)), b.readings)
        assertEquals("Not an IBEX Impedance Data export", runCatching { IbexExport.parse("NAME\tx\nCell 1\t2\t13\t25") }.exceptionOrNull()?.message)
        assertEquals("No Cell rows found", runCatching { IbexExport.parse("IBEX Impedance Data\nNAME\tx") }.exceptionOrNull()?.message)
    }
}
