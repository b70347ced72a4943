package com.rentania.upspm.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.rentania.upspm.core.ibex.IbexDump
import com.rentania.upspm.core.ibex.IbexTransferReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Receives a transfer from an IBEX-Pro tester over USB.
 *
 * The phone is the USB host and the tester is the peripheral (the IBEX-Pro cable
 * presents as an FTDI USB-serial bridge). The tester's "Data Transfer" option emits
 * the image; the bytes read are handed to [IbexTransferReceiver].
 *
 * Flow: [requestPermission] (show the Android USB prompt) -> [receiveImage]
 * (stream + decode).
 */
class IbexUsbReader(private val context: Context) {

    class UsbException(message: String) : Exception(message)

    /** Progress reported while waiting/receiving the transfer. */
    sealed interface Progress {
        data object WaitingForTransfer : Progress
        data class Receiving(val received: Int, val total: Int) : Progress
    }

    private val usb get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /** The first USB-serial device on the bus, or null if none (e.g. the IBEX-Pro cable isn't plugged in). */
    fun findTester(): UsbSerialDriver? =
        UsbSerialProber.getDefaultProber().findAllDrivers(usb).firstOrNull()

    /** Human-readable label for a driver ("IBEX-Pro cable (FTDI) 0403:6001"). */
    fun describe(driver: UsbSerialDriver): String {
        // For example "0403:6001", as lowercase four-digit hex.
        val vid = "%04x:%04x".format(driver.device.vendorId, driver.device.productId)
        val known = if (driver.device.vendorId == IBEX_VENDOR_ID && driver.device.productId == IBEX_PRODUCT_ID)
            "IBEX-Pro cable (FTDI)" else "USB serial device"
        return "$known $vid"
    }

    fun hasPermission(driver: UsbSerialDriver): Boolean = usb.hasPermission(driver.device)

    /** Shows the Android USB-permission dialog if not already granted. Returns whether permission was granted. */
    suspend fun requestPermission(driver: UsbSerialDriver): Boolean {
        // Already granted means no dialog and no receiver registration.
        if (usb.hasPermission(driver.device)) return true
        return suspendCancellableCoroutine { cont ->
            val action = "${context.packageName}.USB_PERMISSION"
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    if (intent.action != action) return
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    // The receiver removes itself after the first answer; errors are ignored
                    // because the cancellation handler may already have removed it.
                    try { context.unregisterReceiver(this) } catch (_: Throwable) {}
                    // If the caller was cancelled, a late answer to the dialog is dropped.
                    if (cont.isActive) cont.resume(granted)
                }
            }
            // Mutable, so the system can add EXTRA_PERMISSION_GRANTED to the broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the receiver is registered non-exported, so only broadcasts from
                // this app reach it.
                context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, IntentFilter(action))
            }
            // The explicit package keeps the permission result inside this app, matching the
            // action the receiver filters on.
            val pi = PendingIntent.getBroadcast(context, 0, Intent(action).setPackage(context.packageName), flags)
            usb.requestPermission(driver.device, pi)
            cont.invokeOnCancellation {
                try { context.unregisterReceiver(receiver) } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Waits up to [waitForStartMs] for the tester to begin sending, then reads until
     * the full image has been received and returns it.
     *
     * Once reception starts, a gap of more than [silenceMs] without data ends the
     * transfer with an error.
     *
     * Throws [UsbException] if nothing arrives in time or the transfer is incomplete.
     *
     * [onProgress] is called when waiting starts and after each received chunk.
     */
    suspend fun receiveImage(
        driver: UsbSerialDriver,
        waitForStartMs: Long = 120_000L,
        silenceMs: Long = 3_000L,
        onProgress: (Progress) -> Unit = {},
    ): ByteArray = withContext(Dispatchers.IO) {
        val connection = usb.openDevice(driver.device)
            ?: throw UsbException("Could not open USB device (permission?)")
        val port = driver.ports.firstOrNull()
            ?: throw UsbException("Device has no serial port")

        // The port is closed in finally on success, timeout, error or cancellation alike.
        try {
            port.open(connection)
            // 19,200 baud, 8 data bits, no parity, 1 stop bit.
            port.setParameters(BAUD, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // Raise DTR/RTS and clear stale buffers; failures here are ignored.
            runCatching {
                port.dtr = true
                port.rts = true
            }
            runCatching { port.purgeHwBuffers(true, true) }

            val receiver = IbexTransferReceiver()
            val buf = ByteArray(1024)
            onProgress(Progress.WaitingForTransfer)

            val startDeadline = System.currentTimeMillis() + waitForStartMs
            // Read only once received > 0, which happens only after a read has set it.
            var lastData = 0L
            while (!receiver.isComplete) {
                val now = System.currentTimeMillis()
                // The start deadline applies only while nothing has arrived; after the first byte,
                // the silence rule takes over.
                if (receiver.received == 0 && now > startDeadline) {
                    throw UsbException("No data from the tester. Select Data Transfer on the IBEX-Pro and try again.")
                }
                if (receiver.received > 0 && now - lastData > silenceMs) {
                    throw UsbException("Transfer stopped after ${receiver.received} of ${IbexDump.EXPECTED_SIZE} bytes. Try again.")
                }
                // Each read blocks at most READ_TIMEOUT_MS, so the loop re-checks both deadlines
                // roughly every 200 ms; a null from the outer timeout counts as zero bytes.
                val n = withTimeoutOrNull(250) { port.read(buf, READ_TIMEOUT_MS) } ?: 0
                if (n > 0) {
                    lastData = System.currentTimeMillis()
                    receiver.feed(buf, n)
                    // The total is fixed at 4100 bytes, e.g. after four full reads this reports
                    // 4096 of 4100.
                    onProgress(Progress.Receiving(receiver.received, IbexDump.EXPECTED_SIZE))
                }
            }
            receiver.image()
        } finally {
            runCatching { port.close() }
        }
    }

    companion object {
        const val IBEX_VENDOR_ID = 0x0403
        const val IBEX_PRODUCT_ID = 0x6001
        const val BAUD = 19_200
        private const val READ_TIMEOUT_MS = 200

        /** True if this device is the IBEX-Pro cable (lets us filter the device list). */
        fun isIbexCable(device: UsbDevice): Boolean =
            device.vendorId == IBEX_VENDOR_ID && device.productId == IBEX_PRODUCT_ID
    }
}
