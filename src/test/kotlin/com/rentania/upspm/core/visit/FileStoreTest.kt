/*
 * Exercises FileStore in a temporary folder. The first test matches a captured visit to a saved
 * unit, by serial first and then by customer and nickname, checks that saving visits keeps the
 * unit record's lastVisitAt stamp moving forward only, and seeds a new visit from the stored
 * history. The second test writes a unit file in the record shape by hand, then shows that
 * saveVisit moves asOf forward but does not overwrite the stored unit.
 */
package com.rentania.upspm.core.visit

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileStoreTest {
    /**
     * JUnit gives each test a fresh folder.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val site = Site(customerName = "Acme Corp")

    @Test fun capturedVisitFiledUnderTheExistingUnit() {
        val store = FileStore(tmp.root)
        store.saveUnit(UpsUnit("u-1", nickname = "UPS 1", serialNumber = "SN-123 45"), site)
        store.saveUnit(UpsUnit("u-2", nickname = "UPS 2", serialNumber = "X9"), site)
        val captured = Visit("v1", "new", jobNumber = "J-5", startedAt = "2026-05-14T09:00:00", site = Site("ACME corp."),
            unit = UpsUnit("new", nickname = "Main", serialNumber = "sn12345"))
        // Serial "sn12345" matches "SN-123 45" regardless of case, spaces and hyphens, and "ACME
        // corp." matches "Acme Corp". The result pairs the re-homed visit with a note.
        val (placed, note) = store.resolveUnit(captured)
        assertEquals("u-1" to "u-1", placed.unitId to placed.unit.id)
        assertEquals("filed under existing unit u-1 (Acme Corp / UPS 1): serial 'sn12345' matches 'SN-123 45'", note)
        // Without a serial the customer and nickname decide; an unknown serial stays a new unit.
        assertEquals("u-2", store.resolveUnit(captured.copy(unit = UpsUnit("new", nickname = "ups-2"), site = Site("acme CORP"))).first.unitId)
        val stranger = captured.copy(unit = captured.unit.copy(serialNumber = "X10"))
        // A serial that matches no unit leaves the visit as it was, with a null note.
        assertEquals(stranger to null, store.resolveUnit(stranger))

        store.saveVisit(placed)
        // An older visit does not roll the stamp back, and editing the unit keeps it.
        store.saveVisit(placed.copy(id = "v0", jobNumber = "J-4", startedAt = "2026-01-01T00:00:00", parameters = mapOf("input_volts" to "480V")))
        store.saveUnit(placed.unit.copy(nickname = "Main UPS"), site)
        val units = File(tmp.root, "units/u-1.json").readText()
        assertEquals("2026-05-14T09:00:00", Json.parseToJsonElement(units).jsonObject["lastVisitAt"]?.jsonPrimitive?.content)
        assertEquals("Main UPS", store.loadUnit("u-1")?.unit?.nickname)
        // Visits are listed newest first.
        assertEquals(listOf("v1", "v0"), store.visitsFor("u-1").map { it.id })
        // A new visit takes its readings from the newest one with field data, its header from the newest.
        val next = store.newVisit(store.loadUnit("u-1")!!.unit, site)
        // v0 is carried over because it has parameters and v1 has none, yet the job number J-5
        // comes from the newest visit, v1.
        assertEquals(listOf("v0", "J-5"), listOf(next.carriedOverFromVisitId, next.jobNumber))
    }

    @Test fun unitsFileWrittenUnderTheRecordShape() {
        val store = FileStore(tmp.root)
        val f = File(tmp.root, "units/u-3.json")
        f.writeText("""{"unit":{"id":"u-3"},"site":{"customerName":"Acme"},"lastVisitId":"v9","lastVisitAt":"2027-01-01T00:00:00"}""")
        // asOf reads the file's lastVisitAt.
        assertEquals("2027-01-01T00:00:00", store.loadUnit("u-3")?.asOf)
        store.saveVisit(Visit("v8", "u-3", startedAt = "2026-12-01T00:00:00", unit = UpsUnit("u-3", nickname = "changed")))
        // The visit's nickname is not copied into the record, which had none.
        assertEquals("", store.loadUnit("u-3")?.unit?.nickname)
        store.saveVisit(Visit("v10", "u-3", startedAt = "2027-02-01T00:00:00", unit = UpsUnit("u-3")))
        // A newer visit moves asOf forward to its start time.
        assertEquals("2027-02-01T00:00:00", store.loadUnit("u-3")?.asOf)
    }
}
