/*
 * Stand-in for an IBEX-Pro battery tester on its USB cable (an FTDI FT232R bridge, 0403:6001), for
 * tests under Robolectric: the device in the USB manager, the system's answer to the app's
 * permission request, and the tester's "Data Transfer" written into the open USB connection's
 * incoming data as the bridge delivers it: 64-byte bulk-in packets, each starting with two
 * modem-status bytes. Its memory is an IBEX dump (the layout core/ibex/IbexDump reads).
 * A test class plugs it in with @Config(shadows = [IbexProTester.Manager::class, IbexProTester.Connection::class]).
 */
package com.rentania.upspm.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import com.rentania.upspm.core.ibex.IbexDump
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A tester whose memory holds [banks]: bank name to its jars' (volts, milliohms), in slot order. */
class IbexProTester(banks: List<Pair<String, List<Pair<Double, Double>>>>) {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val usb = context.getSystemService(UsbManager::class.java)

    /** Whether the engineer allows the app to use the tester when Android asks. */
    var allow = true

    /** The connection the app has open to the cable, null while none is. */
    @Volatile private var open: UsbDeviceConnection? = null

    val device: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART", "6.00",
        arrayOf(UsbConfiguration(1, null, 0x80, 45).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF).apply {
                setEndpoints(arrayOf(
                    UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                ))
            }))
        }),
        "A50285BI", false, false, false, false, false,
    ).build(IUsbSerialReader.Default())

    /** The memory image the tester sends: signature, ten bank headers, 48 six-byte jar slots per bank. */
    val image = ByteArray(IbexDump.EXPECTED_SIZE) { 0xFF.toByte() }.also { b ->
        "pqmJ".forEachIndexed { i, c -> b[i] = c.code.toByte() }
        banks.forEachIndexed { k, (name, jars) ->
            val head = IbexDump.BANK_OFFSET + k * IbexDump.BANK_STRIDE
            listOf(name, "2026/05/14", "", "CSB", "HRL12", "100Ah", "").forEachIndexed { f, text ->
                text.padEnd(10).forEachIndexed { i, c -> b[head + f * 10 + i] = c.code.toByte() }
            }
            listOf(26, 5, 14, 9, 30, 0).forEachIndexed { i, v -> b[head + 80 + i] = v.toByte() }
            jars.forEachIndexed { j, (volts, milliOhm) ->
                val at = IbexDump.RECORD_OFFSET + (k * IbexDump.SLOTS_PER_BANK + j) * IbexDump.RECORD_SIZE
                val v = Math.round(volts * 10_000).toInt(); val r = Math.round(milliOhm * 1000).toInt()
                listOf(v, v shr 8, v shr 16, r, r shr 8, 25).forEachIndexed { i, x -> b[at + i] = x.toByte() }
            }
        }
    }

    init { current = this }

    /** Plugs the cable in: the device joins the USB manager and Android announces it. */
    fun plugIn() {
        Shadow.extract<ShadowUsbManager>(usb).addOrUpdateUsbDevice(device, false)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Whether the app has the cable's port open. */
    val portOpen: Boolean get() = open?.let { !Shadow.extract<Connection>(it).closed } ?: false

    /** Sends bytes [from, to) of the image once the app has the port open, 62 data bytes a packet. */
    fun send(from: Int = 0, to: Int = image.size) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!portOpen && System.currentTimeMillis() < deadline) Thread.sleep(20)
        check(portOpen) { "the app never opened the tester" }
        val connection = Shadow.extract<Connection>(open)
        (from until to step PACKET - 2).forEach { at ->
            connection.writeIncomingData(byteArrayOf(0x01, 0x60) + image.copyOfRange(at, minOf(at + PACKET - 2, to)))
        }
    }

    /** The USB manager with the system's side of the permission prompt: the engineer's answer. */
    @Implements(UsbManager::class)
    class Manager : ShadowUsbManager() {
        @Implementation
        protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
            val allow = current!!.allow
            if (allow) grantPermission(device)
            pi.send(ApplicationProvider.getApplicationContext(), 0, Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
        }

        @Implementation
        override fun openDevice(device: UsbDevice): UsbDeviceConnection =
            super.openDevice(device).also { current!!.open = it }
    }

    /** A connection whose bulk-in endpoint returns the incoming packets, as the bridge sends them. */
    @Implements(UsbDeviceConnection::class)
    class Connection : ShadowUsbDeviceConnection() {
        private val incoming = LinkedBlockingQueue<ByteArray>()
        @Volatile var closed = false

        override fun writeIncomingData(data: ByteArray) = incoming.put(data)

        /** Whole packets, as many as fit; a short packet ends the transfer; -1 when none came in time. */
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            if (endpoint.direction != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout)
            var packet = incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            var n = 0
            while (true) {
                System.arraycopy(packet, 0, buffer, n, packet.size)
                n += packet.size
                if (packet.size < PACKET || n + (incoming.peek()?.size ?: length) > length) return n
                packet = incoming.poll()
            }
        }

        @Implementation
        protected fun close() { closed = true }
    }

    companion object {
        const val PACKET = 64
        /** The tester plugged into the running test. */
        @Volatile var current: IbexProTester? = null
    }
}
