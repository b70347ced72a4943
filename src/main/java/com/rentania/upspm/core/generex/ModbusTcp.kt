/*
 * Reads 16-bit registers from a Modbus-TCP device over one socket, sending one MBAP-framed request
 * at a time and reading its reply from the same stream. connect() must run first, because reads on
 * an unconnected client throw IOException("not connected"). readSpan() splits large reads into
 * readRegisters() calls, and close() clears the socket and streams so connect() can be called
 * again. The transaction counter and streams are shared across calls with no locking.
 */
package com.rentania.upspm.core.generex

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Minimal Modbus-TCP client (function codes 0x03 / 0x04) over plain TCP/IP.
 *   - TCP port 502 by default
 *   - up to 125 words per request
 *   - unit id defaults to 1
 */
class ModbusTcp(
    private val host: String,
    private val port: Int = 502,
    private val unitId: Int = 1,
    private val timeoutMs: Int = 4000,
) : AutoCloseable {

    private var socket: Socket? = null
    private var output: DataOutputStream? = null
    private var input: DataInputStream? = null
    /**
     * Incremented once per request, and only its low 16 bits are sent as the transaction id, so
     * the 65536th request uses id 0.
     */
    private var transaction = 0

    fun connect() {
        val s = Socket()
        s.connect(InetSocketAddress(host, port), timeoutMs)
        // A blocked readFully then fails with a socket timeout after timeoutMs instead of waiting
        // forever.
        s.soTimeout = timeoutMs
        s.tcpNoDelay = true
        socket = s
        input = DataInputStream(s.getInputStream().buffered())
        output = DataOutputStream(s.getOutputStream())
    }

    /**
     * Read [count] 16-bit registers starting at [address]. Returns them as unsigned
     * ints; callers that need signed values convert themselves.
     */
    fun readRegisters(address: Int, count: Int, function: Int = 0x03): IntArray {
        require(count in 1..125) { "count must be 1..125" }
        val out = output ?: throw IOException("not connected")
        val inp = input ?: throw IOException("not connected")

        transaction++
        val tid = (transaction and 0xFFFF)
        // MBAP header: tid(2) proto(2) len(2) unit(1) = 7 bytes, then PDU.
        val pdu = byteArrayOf(function.toByte()) +
            byteArrayOf((address shr 8).toByte(), address.toByte()) +
            byteArrayOf((count shr 8).toByte(), count.toByte())
        // The length field counts the unit id plus the PDU: 1 + 5 = 6 for a read request.
        val len = pdu.size + 1
        val frame = ByteArray(0) +
            byteArrayOf((tid shr 8).toByte(), tid.toByte()) +
            byteArrayOf(0, 0) + // protocol id
            byteArrayOf((len shr 8).toByte(), len.toByte()) +
            byteArrayOf(unitId.toByte()) +
            pdu

        out.write(frame)
        out.flush()

        val header = ByteArray(7)
        inp.readFully(header)
        val respTid = ((header[0].toInt() and 0xFF) shl 8) or (header[1].toInt() and 0xFF)
        val respLen = ((header[4].toInt() and 0xFF) shl 8) or (header[5].toInt() and 0xFF)
        if (respTid != tid) throw IOException("Modbus transaction mismatch")
        if (respLen < 2) throw IOException("Modbus response length $respLen too short")
        // For example, a two-register reply has respLen 7 (unit, function, byte count and 4 data
        // bytes), so body is 6 bytes.
        val body = ByteArray(respLen - 1) // respLen counts the unit id byte we already consumed
        inp.readFully(body)

        val respFunction = body[0].toInt() and 0xFF
        // An error reply sets the high bit of the function code and carries the exception code in
        // the next byte; code is null if that byte is absent.
        if (respFunction and 0x80 != 0) {
            val code = body.getOrNull(1)?.toInt()?.and(0xFF)
            throw IOException("Modbus exception $code for function $function at $address")
        }
        if (body.size < 2) throw IOException("Modbus response missing byte count")
        val byteCount = body[1].toInt() and 0xFF
        // A byte count larger than the received data is rejected. A smaller count is accepted and
        // yields fewer values, and an odd count drops its last byte.
        if (byteCount > body.size - 2) {
            throw IOException("Modbus byte count $byteCount exceeds response length ${body.size - 2}")
        }
        val values = IntArray(byteCount / 2)
        for (i in values.indices) {
            val hi = body[2 + i * 2].toInt() and 0xFF
            val lo = body[2 + i * 2 + 1].toInt() and 0xFF
            values[i] = (hi shl 8) or lo
        }
        return values
    }

    /** Read an arbitrary span, chunking the 125-word limit. */
    fun readSpan(address: Int, count: Int, function: Int = 0x03): IntArray {
        val result = IntArray(count)
        var offset = 0
        // For example, count 300 issues reads of 125, 125 and 50 words at address, address+125 and
        // address+250.
        while (offset < count) {
            val chunk = minOf(125, count - offset)
            val part = readRegisters(address + offset, chunk, function)
            // If a reply holds fewer words than requested, the remaining slots stay 0.
            System.arraycopy(part, 0, result, offset, minOf(chunk, part.size))
            offset += chunk
        }
        return result
    }

    override fun close() {
        // Errors while closing are ignored. The streams are then nulled so that later reads throw
        // "not connected".
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
    }

    companion object {
        /** Register values that are logically signed. */
        fun signed(v: Int): Int = if (v >= 0x8000) v - 0x10000 else v
    }
}
