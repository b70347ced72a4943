/*
 * Drives the visit editor of a live MainActivity. Every tab opens, visit and checklist fields
 * reach visit.json, and battery strings are attached from a tester text export, then edited and
 * removed. Notes are stored, and a blocked report is built anyway. open seeds one visit v1 and
 * opens it; savedVisit leaves the editor with Back and polls visit.json until it decodes and
 * passes the caller's condition. Checks poll through waitFor, because saves land after the UI call
 * returns.
 */
package com.rentania.upspm.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.rentania.upspm.MainActivity
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The visit editor's tabs and their jobs, on the running MainActivity. */
@RunWith(RobolectricTestRunner::class)
class VisitEditorTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule: AppRule = createAndroidComposeRule<MainActivity>()

    /**
     * Every test here uses visit id v1, which the path in savedVisit depends on.
     */
    private fun open() {
        rule.seed(visit("v1", "Acme Foods"))
        rule.openVisit("Acme Foods")
    }

    /** Leaves the editor (which saves) and reads visit.json back once [done] holds. */
    private fun savedVisit(done: (Visit) -> Boolean): Visit {
        rule.onNodeWithContentDescription("Back").performClick()
        val file = File(rule.activity.filesDir, "visits/v1/visit.json")
        var saved: Visit? = null
        // A read can fail, or can see an older file, while the save is under way, so errors yield
        // null and polling goes on until done holds.
        rule.waitFor { saved = runCatching { VisitJson.decode(file.readText()) }.getOrNull(); saved?.let(done) == true }
        // waitFor returns only after saved has passed done, so it is not null here.
        return saved!!
    }

    @Test fun everyTabShowsAndVisitAndChecklistEditsAreStored() {
        open()
        rule.type("Job number", "J-4411")
        // Each pair is a tab and a text that only appears once that tab's content is drawn.
        listOf(
            "Readings" to "Read these off the UPS display", "Checklist" to "items have a comment",
            "Batteries" to "IBEX-Pro over USB", "Photos" to "Tap a tile", "Notes" to "Draft every section with AI",
            "Report" to "File name:", "Visit" to "Job number",
        ).forEach { (tab, shown) -> rule.openTab(tab); rule.waitForText(shown, substring = true) }
        rule.openTab("Checklist")
        // Toggles the first checklist item, which should leave exactly one item flagged.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        // The job number typed earlier shows that the save has landed.
        val saved = savedVisit { it.jobNumber == "J-4411" }
        assertEquals(1, saved.checklist.count { it.flagged })
    }

    @Test fun manualBatteryStringsAttachEditAndRemove() {
        // A tester text export in the cache folder with two cells, 2.500 and 2.600 mOhm, in the
        // first numeric column.
        val export = File(rule.activity.cacheDir, "bank.txt").apply {
            writeText("IBEX Impedance Data\nNAME\tString one\nCell 1\t2.500\t13.40\t-----\nCell 2\t2.600\t13.38\t-----\n")
        }
        open()
        rule.openTab("Batteries")
        rule.click("Import a saved IBEX file instead")
        val shadow = shadowOf(rule.activity)
        // Answers the file picker with a file URI for the export.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(export)))
        // The parsed export is set once the import finishes.
        rule.waitFor { rule.vm.ibex.value != null }
        // The reference typed before attaching becomes the string's reference, 2.8.
        rule.type("Reference mOhm", "2.8")
        rule.click("Attach as String A")
        val strings = { rule.vm.current.value!!.stringTests }
        rule.waitFor { strings().singleOrNull()?.referenceImpedanceMilliOhm == 2.8 }

        rule.click("Edit jars")
        // Jar rows begin with J, the jar number and the impedance, so "J1 2.500" is jar 1.
        rule.click("J1 2.500", substring = true)
        rule.onNode(hasText("Impedance mOhm") and hasSetTextAction()).performTextReplacement("3.100")
        rule.onNodeWithText("confirm").performClick()
        // "3.100" is parsed to 3.1 for jar 1.
        rule.waitFor { strings().single().jars.first { it.jar == 1 }.impedanceMilliOhm == 3.1 }

        rule.click("Edit reference")
        // The label can match more than one editable field, and the last match is taken as the
        // dialog's.
        rule.onAllNodes(hasText("Reference mOhm") and hasSetTextAction()).onLast().performTextReplacement("0")
        // A zero reference cannot be saved.
        rule.onNodeWithText("save").assertIsNotEnabled()
        rule.onAllNodes(hasText("Reference mOhm") and hasSetTextAction()).onLast().performTextReplacement("3.0")
        rule.onNodeWithText("save").performClick()
        rule.waitFor { strings().single().referenceImpedanceMilliOhm == 3.0 }

        // Removing the only string leaves the list empty.
        rule.click("Remove")
        rule.waitFor { strings().isEmpty() }
    }

    @Test fun notesAreEditedAndStored() {
        open()
        rule.openTab("Notes")
        rule.type("Inspection", "Cabinet clean, fans replaced.")
        // savedVisit waits until the inspection note is non-blank in the stored file.
        assertEquals("Cabinet clean, fans replaced.", savedVisit { it.serviceNotes.inspection.isNotBlank() }.serviceNotes.inspection)
    }

    @Test fun reportIsBlockedThenGeneratedAnyway() {
        open()
        rule.openTab("Report")
        rule.click("Generate report")
        // With no battery test in the visit, generation stops with a not-built notice and the
        // reason.
        rule.waitForText("Not built yet")
        rule.waitForText("No battery test", substring = true)
        rule.click("Generate anyway")
        rule.waitFor { rule.vm.report.value is ReportState.Done }
        val docx = (rule.vm.report.value as ReportState.Done).file
        // A .docx is a zip file, so its first two bytes are P and K.
        assertTrue(docx.name, docx.name.endsWith(".docx") && docx.readBytes().take(2) == listOf('P'.code.toByte(), 'K'.code.toByte()))
        rule.waitForText("Report ready:", substring = true)
    }
}
