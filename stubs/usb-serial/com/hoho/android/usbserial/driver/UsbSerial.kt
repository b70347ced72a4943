/*
 * Stand-in for the part of the usb-serial-for-android library (package com.hoho.android.usbserial.driver)
 * that usb/IbexUsbReader calls, which no registry here serves: the prober, a driver and its port, for
 * FTDI USB-serial bridges (the IBEX-Pro cable is an FT232R, 0403:6001) only. It does the FTDI work itself
 * over the UsbDeviceConnection: vendor control requests for reset/purge, modem lines, baud and line
 * format, and bulk-in reads with each packet's two modem-status bytes taken off.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import java.io.Closeable
import java.io.IOException

/** Finds the drivers for the USB-serial devices attached to the host. */
class UsbSerialProber {

    /** One driver per FTDI device in the manager's device list. */
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.filter { it.vendorId == FTDI_VENDOR_ID }.map { FtdiSerialDriver(it) }

    companion object {
        const val FTDI_VENDOR_ID = 0x0403

        @JvmStatic
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}

/** A USB-serial device and its serial ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

/** One serial port of a [UsbSerialDriver]. */
interface UsbSerialPort : Closeable {
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    var dtr: Boolean
    var rts: Boolean
    fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean)

    /** Reads into [dest], waiting at most [timeout] ms; the number of bytes read, 0 when none came. */
    fun read(dest: ByteArray, timeout: Int): Int

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}

/** A single-port FTDI chip (FT232R and alike): interface 0, its bulk-in endpoint. */
class FtdiSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(FtdiSerialPort(device))
}

class FtdiSerialPort(private val device: UsbDevice) : UsbSerialPort {
    private var connection: UsbDeviceConnection? = null
    private var readEndpoint: UsbEndpoint? = null
    private var dtrOn = false
    private var rtsOn = false

    override fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("Port already open")
        val intf = device.getInterface(0)
        if (!connection.claimInterface(intf, true)) throw IOException("Could not claim the FTDI interface")
        readEndpoint = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN }
            ?: throw IOException("FTDI device has no bulk-in endpoint")
        this.connection = connection
        control(REQ_RESET, 0, 0)
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // FT232R: 3 MHz over a divisor with a 3-bit eighths fraction (bits 14-16), e.g. 19200 -> 0x809C.
        val divisor8 = (48_000_000 + baudRate) / (2 * baudRate)
        var divisor = (divisor8 shr 3) or (FRACTION_CODE[divisor8 and 7] shl 14)
        if (divisor == 1) divisor = 0 else if (divisor == 0x4001) divisor = 1
        control(REQ_SET_BAUD, divisor and 0xFFFF, divisor shr 16)
        val stop = if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2
        control(REQ_SET_DATA, dataBits or (parity shl 8) or (stop shl 11), 0)
    }

    override var dtr: Boolean
        get() = dtrOn
        set(on) { control(REQ_MODEM_CTRL, if (on) 0x0101 else 0x0100, 0); dtrOn = on }

    override var rts: Boolean
        get() = rtsOn
        set(on) { control(REQ_MODEM_CTRL, if (on) 0x0202 else 0x0200, 0); rtsOn = on }

    override fun purgeHwBuffers(purgeWriteBuffers: Boolean, purgeReadBuffers: Boolean) {
        if (purgeReadBuffers) control(REQ_RESET, PURGE_RX, 0)
        if (purgeWriteBuffers) control(REQ_RESET, PURGE_TX, 0)
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
        val c = connection ?: throw IOException("Port not open")
        val ep = readEndpoint ?: throw IOException("Port not open")
        val packet = ep.maxPacketSize.coerceAtLeast(3)
        val raw = ByteArray(dest.size.coerceAtLeast(packet))
        // -1 is a timeout (or nothing to read): no bytes.
        val n = c.bulkTransfer(ep, raw, raw.size, timeout)
        var out = 0
        var pos = 0
        while (pos < n) {
            // Each packet starts with two modem-status bytes.
            val end = minOf(pos + packet, n)
            val len = minOf(end - (pos + 2), dest.size - out)
            if (len > 0) { System.arraycopy(raw, pos + 2, dest, out, len); out += len }
            pos = end
        }
        return out
    }

    override fun close() {
        val c = connection ?: return
        connection = null
        readEndpoint = null
        runCatching { c.releaseInterface(device.getInterface(0)) }
        c.close()
    }

    private fun control(request: Int, value: Int, index: Int) {
        val c = connection ?: throw IOException("Port not open")
        val r = c.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, index, null, 0, USB_WRITE_TIMEOUT_MS)
        if (r < 0) throw IOException("FTDI control request $request failed ($r)")
    }

    private companion object {
        const val REQTYPE_HOST_TO_DEVICE = 0x40
        const val REQ_RESET = 0
        const val REQ_MODEM_CTRL = 1
        const val REQ_SET_BAUD = 3
        const val REQ_SET_DATA = 4
        const val PURGE_RX = 1
        const val PURGE_TX = 2
        const val USB_WRITE_TIMEOUT_MS = 5000
        val FRACTION_CODE = intArrayOf(0, 3, 2, 4, 1, 5, 6, 7)
    }
}
