package com.rentania.upspm.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.rentania.upspm.core.ibex.Bank
import com.rentania.upspm.core.ibex.TesterChecks
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.data.VisitRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDateTime
import java.util.Locale

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = VisitRepository(app)

    private val _current = MutableStateFlow<Visit?>(null)
    private val _previous = MutableStateFlow<Visit?>(null)
    private val _message = MutableStateFlow<String?>(null)

    // ---- Raw IBEX scan image ----
    // Written into the visit's IBEX folder as-is and recorded on the visit by filename.
    // Returns the saved filename (null when there is no open visit).

    private suspend fun saveRawImage(bytes: ByteArray, name: String): String? {
        val v = _current.value ?: return null
        // Any character outside A-Z, a-z, 0-9, "_", "." and "-" becomes "_", and ".bin" is added
        // unless already present, so "scan 1" is saved as "scan_1.bin".
        val safe = name.replace(Regex("[^A-Za-z0-9_.-]"), "_").let {
            if (it.endsWith(".bin")) it else "$it.bin"
        }
        withContext(Dispatchers.IO) { File(repo.ibexDir(v.id), safe).writeBytes(bytes) }
        // Saving the same name again overwrites the file but doesn't record the filename twice.
        if (safe !in v.ibexImageFiles) update { it.copy(ibexImageFiles = it.ibexImageFiles + safe) }
        return safe
    }

    /** Run the tester QA checks on a fresh pull, dated by the visit's start day. */
    private fun IbexLoad.checked(): IbexLoad {
        // With no open visit the load is returned without any checks.
        val v = _current.value ?: return this
        // If startedAt doesn't parse, the checks get a null date rather than failing.
        val today = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull()
        return copy(checks = TesterChecks.check(dataset, _previous.value, v.unit, today))
    }

    private fun autoAttach(load: IbexLoad) {
        val v = _current.value ?: return
        val prev = _previous.value
        val sets = load.dataset.banksWithData
        if (sets.isEmpty()) {
            _message.value = "The tester has no stored readings."; return
        }
        val expected = prev?.stringTests?.size ?: 0
        // The bank count is only compared when the previous visit had strings; with none, any
        // number of banks is accepted.
        if (expected > 0 && sets.size != expected) {
            _message.value = "Tester has ${sets.size} bank(s) with data but the last " +
                "report had $expected string(s). Attach the right banks below."
            return
        }
        val attached = mutableListOf<String>()
        sets.forEachIndexed { i, bank ->
            val label = ('A' + i.coerceIn(0, 25)).toString()
            val reference = VisitFactory.referenceFor(v.unit, prev, label, i)
            // Banks with no positive reference are left unattached for manual entry.
            if (reference > 0) {
                attachBank(bank, label, reference)
                attached += "$label (${bank.jarCount} jars, ref ${"%.2f".format(Locale.US, reference)})"
            }
        }
        _message.value = if (attached.isEmpty())
            "No reference impedance known for this unit yet. Enter it once below; later visits reuse it."
        else
            "Attached ${attached.size} string(s) with last report's references: ${attached.joinToString()}"
    }

    /** Attach a tester bank as a string test, replacing any string with the same label. */
    fun attachBank(bank: Bank, label: String, referenceMilliOhm: Double) = update { v ->
        val test = StringTest(
            label = label,
            setNumber = bank.number,
            tester = bank.testedAt?.toString() ?: "",
            referenceMilliOhm = referenceMilliOhm,
            jars = bank.readings.map { JarResult(it.index, it.impedanceDisplay, it.voltageDisplay) },
        )
        // Replace an existing attach for the same label, else add.
        val others = v.stringTests.filterNot { it.label == label }
        // Sorting by label keeps strings in letter order whatever order they were attached in.
        v.copy(stringTests = (others + test).sortedBy { it.label })
    }.also { _message.value = "Bank ${bank.number} attached as String $label (${bank.jarCount} jars, reference ${"%.2f".format(Locale.US, referenceMilliOhm)} mΩ)" }.let { }

    fun removeString(label: String) = update { v ->
        v.copy(stringTests = v.stringTests.filterNot { it.label == label })
    }

    fun updateJar(label: String, jar: Int, impedanceMilliOhm: Double, voltage: Double) =
        update { v ->
            v.copy(stringTests = v.stringTests.map { st ->
                if (st.label != label) st else st.copy(jars = st.jars.map { j ->
                    if (j.jar == jar) j.copy(impedanceDisplay = impedanceMilliOhm, voltageDisplay = voltage) else j
                })
            })
        }

    fun editNotes(transform: (ServiceNotes) -> ServiceNotes) =
        update { it.copy(serviceNotes = transform(it.serviceNotes), notesReviewed = false) }

    /** Fill still-empty parameters from the editable parameter table cells. */
    fun confirmTableCells() = update { v ->
        val xml = v.parameterTablesXml.ifEmpty { listOfNotNull(v.legacyParameterTableXml.ifBlank { null }) }
        // The legacy table is used only when there are no parameter tables; if it is also blank,
        // the list is empty.
        val cells = LegacyTables.editableCells(xml, v.unit.parameterLayout)
        // User-entered parameters win; the table cells only fill what's still empty.
        val fresh = cells.filter { v.parameters[it.key].isNullOrBlank() }.associate { it.key to it.value }
        v.copy(parameters = v.parameters + fresh)
    }

    fun setStringReference(label: String, referenceMilliOhm: Double) = update { v ->
        v.copy(stringTests = v.stringTests.map { st ->
            if (st.label == label) st.copy(referenceMilliOhm = referenceMilliOhm) else st
        })
    }
}
