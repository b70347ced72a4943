/*
 * Tests AppViewModel directly on Robolectric's Application, with no screen. Each test builds a new
 * view model over a VisitRepository that shares the app's files, seeds or starts visits, and calls
 * its jobs. It then polls with `until`, which idles the paused main looper in 10 ms steps while IO
 * work runs on other threads. `previous()` builds an earlier visit of the same unit, with a
 * reading and battery strings. Tests use it to check what a new visit carries over, how tester
 * data attaches to the last references, and what blocks a report. Network state is set through the
 * shadow ConnectivityManager's capabilities.
 */
package com.rentania.upspm.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import com.rentania.upspm.core.visit.BatteryTestRecord
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.UnitRecord
import com.rentania.upspm.data.VisitRepository
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The view model's jobs, run on the real Application under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val repo = VisitRepository(app)
    private val unit = UpsUnit(id = "u1", nickname = "UPS-1")
    private val site = Site(customerName = "ACME")

    /** Runs the main looper (and its clock) until [cond] holds; IO work runs on its own threads. */
    private fun until(cond: () -> Boolean) {
        // A 10 s limit keeps a never-met condition from hanging the test.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // `idleFor` also advances the looper's clock, so delayed main-thread posts such as the
            // edit-save delay fire during polling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The real sleep gives the IO threads time to finish between looper steps.
            Thread.sleep(5)
        }
    }

    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // With no capabilities added, the active network counts as offline.
        if (on) shadowOf(caps).apply {
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Each generated string is labelled 'A' + index (A, B, ...), numbered index + 1, and has a 3.5
     * mOhm reference with one 3.4 mOhm / 13.5 V jar.
     */
    private fun previous(strings: Int = 1) = Visit(
        id = "v20250101090000-aaaaaa", unitId = "u1", unit = unit, site = site,
        startedAt = "2025-01-01T09:00:00", parameters = mapOf("input_volts" to "480"),
        stringTests = List(strings) { StringTest("${'A' + it}", it + 1, "", 3.5, listOf(JarResult(1, 3.4, 13.5))) },
    )

    /** Starts a visit for the unit's record and waits until the editor shows it. */
    private fun start(vm: AppViewModel): Visit {
        vm.startVisitFor(UnitRecord(unit, site))
        // The visit only counts as started once both the editor screen and the current visit are
        // set.
        until { vm.screen.value is Screen.VisitEditor && vm.current.value != null }
        return vm.current.value!!
    }

    @Test
    fun startingAVisitForAUnitRecordSeedsItFromThePreviousAndSavesIt() {
        // The saved previous visit is what `startVisitFor` finds for unit u1.
        val prev = previous().also(repo::saveVisit)
        val vm = AppViewModel(app)
        val v = start(vm)
        assertNotEquals(prev.id, v.id)
        assertEquals(Screen.VisitEditor(v.id), vm.screen.value)
        assertEquals(prev.id, v.carriedOverFromVisitId)
        assertEquals("480", v.parameters["input_volts"])
        assertEquals(prev.id, vm.previous.value?.id)
        // The new visit is already on disk, identical to what the view model holds.
        assertEquals(v, repo.loadVisit(v.id))
        // The unit list has exactly one unit, and its last visit now points to the new one.
        assertEquals(v.id, repo.listUnits().single().lastVisitId)
    }

    @Test
    fun editsAreSavedOnce400msAfterTheLast() {
        val vm = AppViewModel(app)
        val v = start(vm)
        vm.update { it.copy(jobNumber = "J1") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        vm.update { it.copy(jobNumber = "J2") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The real sleep lets an IO write land if one had been started, so the empty check means
        // no save has been made.
        Thread.sleep(200)
        assertEquals("", repo.loadVisit(v.id).jobNumber)
        until { repo.loadVisit(v.id).jobNumber == "J2" }
    }

    @Test
    fun anIbexExportIsAttachedWithTheLastReportsReferences() {
        repo.saveVisit(previous(strings = 1))
        val vm = AppViewModel(app)
        start(vm)
        val f = File(app.cacheDir, "export.txt")
        // Tab-separated rows; the first number of each cell row becomes its impedance, as the
        // assertion on 3.61 and 3.7 shows.
        f.writeText("IBEX Impedance Data\nNAME\tBank1\nCell 1\t3.61\t13.52\t25\nCell 2\t3.70\t13.49\t25\n")
        vm.importIbexFile(Uri.fromFile(f))
        until { vm.current.value!!.stringTests.single().jars.size == 2 }
        val s = vm.current.value!!.stringTests.single()
        assertEquals(3.5, s.referenceImpedanceMilliOhm, 0.0)
        assertEquals(listOf(3.61, 3.7), s.jars.map { it.impedanceMilliOhm })
        // The message lists each string as label, jar count and reference to two decimals.
        assertEquals("Attached 1 string(s) with last report's references: A (2 jars, ref 3.50)", vm.message.value)
    }

    @Test
    fun aRawImageWithMoreBanksThanStringsIsKeptAndNotAttached() {
        repo.saveVisit(previous(strings = 1))
        val vm = AppViewModel(app)
        val v = start(vm)
        // 4100 bytes, the same total the device test reports for a full transfer.
        val image = ByteArray(4100) { 0xFF.toByte() }
        "pqmJ".toByteArray().copyInto(image)
        // The same six bytes are written at two offsets 288 bytes apart, giving two banks with
        // data.
        for (bank in 0..1) {
            // one jar per bank: 13.5 V, 3.6 mOhm, 25 C
            byteArrayOf(0x58, 0x0F, 0x02, 0x10, 0x0E, 25).copyInto(image, 1124 + bank * 288)
        }
        val f = File(app.cacheDir, "tester.bin").apply { writeBytes(image) }
        vm.importIbexFile(Uri.fromFile(f))
        until { vm.ibex.value != null }
        // Two banks against one string means nothing is attached, and the user is told to choose.
        assertEquals("Tester has 2 bank(s) with data but the last report had 1 string(s). Attach the right banks below.", vm.message.value)
        assertEquals("tester.bin", vm.ibex.value!!.savedFile)
        assertTrue(vm.ibex.value!!.warnings.any { "2 bank(s)" in it })
        assertEquals(listOf("tester.bin"), vm.current.value!!.ibexImageFiles)
        // The file under the visit's tester directory is byte-for-byte the imported image.
        assertTrue(image.contentEquals(File(repo.ibexDir(v.id), "tester.bin").readBytes()))
        // The string tests are still the ones carried over from `previous()`.
        assertEquals(previous().stringTests, vm.current.value!!.stringTests)
    }

    @Test
    fun reportBlockers() {
        repo.saveVisit(previous())
        val vm = AppViewModel(app)
        // AI is switched off so generating the report does not start AI jobs.
        vm.settings.aiEnabled = false
        val v = start(vm)
        vm.generateReport(force = false)
        until { vm.report.value is ReportState.Blocked }
        // A started visit carries over the previous strings, which blocks the report until a new
        // test is entered.
        assertEquals(listOf("Battery strings are still the previous visit's test"), (vm.report.value as ReportState.Blocked).reasons)
        // With no strings and no battery test record, the blocker names the missing test instead.
        assertEquals(
            listOf("No battery test: read the tester, or enter the load / runtime test on the Batteries tab"),
            vm.reportBlockers(v.copy(stringTests = emptyList())),
        )
        // With a battery test record present, jars 2 (40.0 mOhm) and 3 (0.2 V) are reported as
        // open-probe readings, and jar 1 is not.
        val tested = v.copy(
            batteryTest = BatteryTestRecord(method = "load"),
            stringTests = listOf(StringTest("A", 1, "", 3.5, listOf(JarResult(1, 3.4, 13.5), JarResult(2, 40.0, 13.4), JarResult(3, 3.5, 0.2)))),
        )
        assertEquals(listOf("String A: open-probe readings on jars 2, 3"), vm.reportBlockers(tested))
    }

    @Test
    fun notesDraftSaysWhyAiDidNotRun() {
        val vm = AppViewModel(app)
        val v = start(vm)
        fun draft(): String {
            vm.draftNotesWithAi()
            // Waits past the progress message to the final one.
            until { vm.message.value.let { it != null && it != "Writing the service notes..." } }
            // The message is cleared so the next draft's message is not mistaken for this one.
            return vm.message.value!!.also { vm.clearMessage() }
        }
        vm.settings.aiEnabled = false
        assertTrue(draft().endsWith("AI is switched off in Settings."))
        // Even with AI off the data draft is saved and marked as automatic.
        assertTrue(repo.loadVisit(v.id).notesAuto)
        vm.settings.aiEnabled = true
        online(true)
        assertTrue(draft().contains("AI skipped: no OpenRouter key on this phone yet"))
        vm.settings.openRouterKey = "sk-test"
        online(false)
        assertTrue(draft().contains("No signal: the AI version will be written when the phone is back online"))
    }

    @Test
    fun aVisitIsToggledFinishedAndDeleted() {
        val v = previous().also(repo::saveVisit)
        val vm = AppViewModel(app)
        // A new view model loads the saved visits list by itself.
        until { vm.visits.value.isNotEmpty() }
        vm.toggleCompleted(v.id)
        until { vm.message.value == "Marked finished" && vm.visits.value.single().completed }
        assertTrue(repo.loadVisit(v.id).completed)
        vm.toggleCompleted(v.id)
        until { vm.message.value == "Marked not finished" }
        assertFalse(repo.loadVisit(v.id).completed)
        vm.deleteVisit(v.id)
        until { vm.visits.value.isEmpty() }
        // Deleting removes the visit's whole directory under `visits/`.
        assertFalse(File(app.filesDir, "visits/${v.id}").exists())
    }
}
