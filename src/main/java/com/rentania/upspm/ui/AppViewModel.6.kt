package com.rentania.upspm.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rentania.upspm.core.ibex.IbexDump
import com.rentania.upspm.core.ibex.IbexExport
import com.rentania.upspm.core.visit.Change
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.VisitRepository
import com.rentania.upspm.usb.IbexUsbReader
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = VisitRepository(AppModule.db(application), application.filesDir)

    private val _current = MutableStateFlow<Visit?>(null)
    private val _previous = MutableStateFlow<Visit?>(null)
    private val _changes = MutableStateFlow<List<Change>>(emptyList())

    private val _usb = MutableStateFlow<UsbState>(UsbState.Idle)

    private val _ibex = MutableStateFlow<IbexLoad?>(null)
    val ibex: StateFlow<IbexLoad?> = _ibex

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    fun clearMessage() { _message.value = null }

    private var saveJob: Job? = null

    /** Show a dialog immediately. */
    fun showMessage(text: String) { _message.value = text }

    /** Save the current visit on the IO dispatcher and wait until it is stored,
     * cancelling any pending save first. */
    private suspend fun saveAndWait() {
        val v = _current.value ?: return
        // A pending save is cancelled so it does not run alongside this one.
        saveJob?.cancel()
        withContext(Dispatchers.IO) { repo.saveVisit(v) }
    }

    private val usbReader = IbexUsbReader(application)
    private var usbJob: Job? = null

    /** Recompute changes from current + previous. */
    private fun recompare() {
        val cur = _current.value
        val prev = _previous.value
        // Changes stay empty until both a previous and a current visit exist.
        _changes.value = if (prev != null && cur != null) Comparison.compare(prev, cur) else emptyList()
    }

    // -- IBEX-Pro file import ------------------------------------------------

    /**
     * Load an IBEX file from a user-picked Uri.
     * Supports IBEX-Pro raw disk images (starting with "pqmJ") and exmons
     * text exports.
     */
    fun importIbexFile(uri: Uri) {
        viewModelScope.launch {
            try {
                val (displayName, bytes) = withContext(Dispatchers.IO) { readIbexFile(uri) }
                // A file must hold at least 4 bytes and start with "pqmJ" to be treated as a raw
                // image; anything else, including shorter files, goes to the text parser.
                val load = if (bytes.size >= 4 && String(bytes, 0, 4, Charsets.US_ASCII) == "pqmJ") {
                // A raw disk image from IBEX-Pro: keep the bytes and save a copy.
                val dataset = IbexDump.parse(bytes)
                val path = saveRawImage(bytes, displayName)
                IbexLoad(displayName, "IBEX-Pro raw download", dataset, bytes,
                    rawImagePath = path)
                } else {
                    val dataset = IbexExport.parse(String(bytes, Charsets.US_ASCII))
                    IbexLoad(displayName, "Exmons export", dataset, null, null)
                }
                _ibex.value = checked(load)
                autoAttach(load)
            } catch (e: Exception) {
                // Any read, parse or save failure lands here; _ibex keeps its previous value
                // because it is assigned only after parsing succeeds.
                _message.value = "Could not read file: ${e.message}"
            }
        }
    }

    // -- USB tester ----------------------------------------------------------

    fun refreshUsb() {
        // While a download runs, the transfer owns the USB state, so a refresh is ignored rather
        // than overwriting progress.
        if (usbJob?.isActive == true) return
        val tester = usbReader.findTester()
        _usb.value = when {
            tester == null -> UsbState.NoTester
            else -> UsbState.TesterFound(usbReader.describe(tester))
        }
    }

    /**
     * Step-3 USB download. Finds the tester, asks for USB permission, waits
     * for the transfer and reports its progress, then parses the received
     * disk image, saves it and imports it.
     */
    fun readFromTester() {
        // Only one download runs at a time; a second call while one is active does nothing.
        if (usbJob?.isActive == true) return
        usbJob = viewModelScope.launch {
            try {
                val tester = usbReader.findTester()
                if (tester == null) {
                    _usb.value = UsbState.Error(
                        "No tester found. Plug the IBEX-Pro into the tablet's USB port."
                    )
                    return@launch
                }
                if (!usbReader.requestPermission(tester)) {
                    _usb.value = UsbState.Error("USB permission was not granted.")
                    return@launch
                }
                _usb.value = UsbState.WaitingForTransfer
                val image = usbReader.receiveImage(tester) { p ->
                    _usb.value = when (p) {
                        is IbexUsbReader.Progress.WaitingForTransfer ->
                            UsbState.WaitingForTransfer
                        is IbexUsbReader.Progress.Receiving ->
                            UsbState.Receiving(p.received, p.total)
                    }
                }
                // Parsing runs on the Default dispatcher to keep the main thread free for progress
                // updates.
                val dataset = withContext(Dispatchers.Default) { IbexDump.parse(image) }
                val stamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
                // The name has one-second resolution, giving the form IBEX_yyyyMMdd_HHmmss.bin, so
                // two transfers within the same second get the same name.
                val name = "IBEX_$stamp.bin"
                val source = "$name (from tester)"
                val rawPath = saveRawImage(image, name)
                val load = checked(
                    IbexLoad(
                        source, "IBEX-Pro USB transfer", dataset, image,
                        rawImagePath = rawPath,
                    )
                )
                _ibex.value = load
                // On success the state returns to the connected tester rather than staying on the
                // last progress value.
                _usb.value = UsbState.TesterFound(usbReader.describe(tester))
                autoAttach(load)
            } catch (e: Exception) {
                // The exception message can be null; toString() keeps the error text from being
                // empty.
                _usb.value = UsbState.Error(e.message ?: e.toString())
            }
        }
    }

    /** Give up on the in-progress transfer and refresh the tester state. */
    fun cancelUsb() {
        // The job is dropped after cancelling so the following refresh is not skipped by the
        // active-job check.
        usbJob?.cancel()
        usbJob = null
        refreshUsb()
    }
}
