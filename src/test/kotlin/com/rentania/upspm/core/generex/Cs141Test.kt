/*
 * Runs Cs141.read against a fake Modbus TCP card on a loopback socket, then checks both the
 * register blocks it asks for and how UPS and BACS registers decode into the snapshot. withCard
 * serves a register map from a daemon thread, hands the port to the test block and closes the
 * server afterwards. Each request's (address, count) pair is logged in requests, so the read plan
 * can be asserted. failFrom turns every read starting at or above an address into a Modbus
 * exception reply, which the second test uses to show that a failed BACS read keeps the UPS
 * values.
 */
package com.rentania.upspm.core.generex

import java.io.DataInputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The test plays the card: a Modbus TCP server on 127.0.0.1 answering function 3 from a register map. */
class Cs141Test {
    /**
     * Synchronized because the server thread appends while the test thread reads the list.
     */
    private val requests = Collections.synchronizedList(mutableListOf<Pair<Int, Int>>())

    /**
     * Port 0 lets the OS pick a free port, and the backlog of 1 fits the single connection the
     * thread accepts.
     */
    private fun <T> withCard(regs: Map<Int, Int>, failFrom: Int = Int.MAX_VALUE, block: (Int) -> T): T =
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            Thread {
                server.accept().use { s ->
                    val inp = DataInputStream(s.getInputStream()); val out = s.getOutputStream()
                    while (true) {
                        val h = ByteArray(7)
                        // The client closing its socket ends the loop.
                        try { inp.readFully(h) } catch (e: EOFException) { break }
                        // The 7-byte MBAP header holds transaction id, protocol id, length and
                        // unit id, and the length counts the unit id as well, hence the -1. A
                        // length of 6 gives a 5-byte PDU: function, 2-byte address and 2-byte
                        // count.
                        val pdu = ByteArray(((h[4].toInt() and 0xFF) shl 8 or (h[5].toInt() and 0xFF)) - 1).also { inp.readFully(it) }
                        val fn = pdu[0].toInt()
                        val addr = (pdu[1].toInt() and 0xFF) shl 8 or (pdu[2].toInt() and 0xFF)
                        val count = (pdu[3].toInt() and 0xFF) shl 8 or (pdu[4].toInt() and 0xFF)
                        requests += addr to count
                        // An exception reply sets the high bit of the function code and carries
                        // code 2; otherwise each register is sent big-endian in two bytes.
                        val body = if (addr >= failFrom) byteArrayOf((fn or 0x80).toByte(), 2)
                        else byteArrayOf(fn.toByte(), (count * 2).toByte()) + (addr until addr + count).flatMap {
                            // Registers missing from the map answer 0xFFFF, which the asserts
                            // below read as null.
                            val v = regs[it] ?: 0xFFFF; listOf((v shr 8).toByte(), v.toByte())
                        }
                        // Echoes the transaction and protocol ids and the unit id, with a length
                        // of the body plus one for the unit id.
                        out.write(h.copyOf(4) + byteArrayOf(0, (body.size + 1).toByte(), h[6]) + body)
                        out.flush()
                    }
                }
            }.apply { isDaemon = true; start() }
            block(server.localPort)
        }

    private val ups = mapOf(
        100 to 45, 101 to 50, 103 to 100, 104 to 230, 105 to 231, 106 to 0xD8F1, 107 to 0xFFF6, 108 to 42,
        109 to 0x44, 110 to 545, 111 to 500, 114 to 3, 116 to 1, 123 to 1, 130 to 2, 131 to 0,
        151 to 230, 152 to 229, 153 to 231, 154 to 123, 156 to 57,
    )
    /**
     * Five registers per module start at 1060 + m * 5 for module indexes 0, 1 and 3, so module 3
     * (index 2) stays unset. Index 3 gets 24, 1348, 234, 0 and 100.
     */
    private val bacs = mapOf(1002 to 5, 1010 to 25, 1020 to 0xFFFE) +
        listOf(0, 1, 3).flatMap { m -> (0..4).map { 1060 + m * 5 + it to listOf(21 + m, 1345 + m, 231 + m, 0, 100)[it] } }

    @Test fun decodesUpsAndBacsRegisters() {
        val snap = withCard(ups + bacs) { Cs141.read("127.0.0.1", it) }
        // Four block reads are expected: 57 registers from 100, 60 from 1000, and two of 125 from
        // 1060 and 1185.
        assertEquals(listOf(100 to 57, 1000 to 60, 1060 to 125, 1185 to 125), requests)
        assertEquals(listOf(45, 50, null), snap.outputPowerPercent)
        // 0xFFF6 read as a signed 16-bit value gives -10 °C.
        assertEquals(listOf(100, -10, 42, 545, 3), listOf(snap.batteryCapacityPercent, snap.temperatureC, snap.autonomyMinutes, snap.batteryVoltage, snap.powerFailCount))
        assertEquals(listOf(230, 231, null), snap.inputVoltage)
        assertEquals(listOf(500, null, null), snap.inputFrequency)
        assertEquals(listOf(230, 229, 231), snap.outputVoltage)
        // 123 and 57 scale by a tenth to 12.3 and 5.7, while register 155 is unset and comes back
        // null.
        assertEquals(listOf(12.3, null, 5.7), snap.outputCurrentA)
        assertEquals(listOf("On battery", "On bypass"), snap.activeAlarms)
        assertEquals("Output active, Battery test running", snap.statusText)
        assertEquals("50.0 Hz", snap.parameters()["input_hz"])
        assertEquals("230V / 231V / -", snap.parameters()["input_volts"])
        val b = snap.bacs!!
        assertEquals(5, b.alarmFlags)
        // 25 reads 25.0, unset 1011 reads null and 0xFFFE reads -2.0.
        assertEquals(listOf(25.0, null, -2.0), b.stringCurrentsA.take(3))
        // Module 3 is empty but keeps its place; the empty rows after module 4 are trimmed.
        assertEquals(listOf(1, 2, 3, 4), b.modules.map { it.number })
        assertNull(b.modules[2].voltage)
        val m4 = b.modules[3]
        // Module 4 reads 1348 as 13.48 V and 234 as 2.34 mOhm.
        assertEquals(listOf(24.0, 13.48, 2.34, 100.0), listOf(m4.temperatureC!!, m4.voltage!!, m4.impedanceMilliOhm!!, m4.equalizingPercent!!.toDouble()).map { Math.round(it * 100) / 100.0 })
        // Two strings detected: the three readable modules split 2 + 1.
        assertEquals(listOf("A" to 2, "B" to 1), b.toStringTests(2.0, "t").map { it.label to it.jars.size })
    }

    @Test fun failedBacsReadKeepsUpsValues() {
        // With failFrom = 1000, both BACS blocks fail but the block at 100 still answers.
        val snap = withCard(ups + bacs, failFrom = 1000) { Cs141.read("127.0.0.1", it) }
        assertNull(snap.bacs)
        assertEquals(42, snap.autonomyMinutes)
    }
}
