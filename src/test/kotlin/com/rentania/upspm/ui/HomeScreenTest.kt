/*
 * Drives the home screen of a live MainActivity under Robolectric with Compose test gestures, then
 * checks the result on screen and in storage. It covers the visit list order, the Settings round
 * trip, starting a visit from a new or a known unit, editing a unit, and swiping a visit to
 * finished and then deleting it. Each test sets up state through the rule's repository or settings
 * before acting. It then polls with waitFor or waitForText, because saves and screen changes land
 * after the click returns.
 */
package com.rentania.upspm.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.rentania.upspm.MainActivity
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.UnitRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The home screen, Settings and the way into a visit, on the running MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Order 0 makes this the outer rule, so whatever it prepares is in place before the compose
     * rule starts MainActivity; swapping the orders would launch the activity first.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule: AppRule = createAndroidComposeRule<MainActivity>()

    @Test fun listsSavedVisitsNewestFirst() {
        // The older visit is seeded first, so a list that only kept insertion order would fail the
        // check below.
        rule.seed(visit("v1", "Older Works", "2026-01-05T09:00:00"), visit("v2", "Newer Works", "2026-03-01T09:00:00"))
        // Positions come from the semantics tree in root coordinates; a smaller top means higher
        // on screen.
        val newer = rule.onNodeWithText("Newer Works", substring = true).fetchSemanticsNode().boundsInRoot.top
        val older = rule.onNodeWithText("Older Works", substring = true).fetchSemanticsNode().boundsInRoot.top
        assertTrue("newer at $newer, older at $older", newer < older)
    }

    /**
     * Settings entered through the form must be stored and shown again after reopening.
     */
    @Test fun settingsAreSavedAndReadBack() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.type("Technician name (pre-fills Lead engineer)", "Dana Reyes")
        rule.click("Save")
        rule.waitForText("Start a visit")
        // Reads the name through a new AppSettings on the activity, proving Save wrote it to
        // storage and not only to screen state.
        assertEquals("Dana Reyes", AppSettings(rule.activity).technicianName)
        rule.onNodeWithContentDescription("Settings").performClick()
        // Reopening Settings must show the stored name again, so the form has to be filled back
        // from settings.
        rule.field("Technician name (pre-fills Lead engineer)").assertExists().also { rule.waitForText("Dana Reyes") }
    }

    @Test fun unitSetUpByHandOpensTheEditor() {
        rule.click("Start a visit")
        rule.click("Or set up a unit by hand")
        // The save button is disabled on an empty form and stays disabled with only a nickname; it
        // becomes usable once the customer and numbers are in, or the click below would not start
        // a visit.
        rule.onNodeWithText("Save and start visit").assertIsNotEnabled()
        rule.type("Nickname (e.g. Tosh160)", "Tosh160")
        rule.onNodeWithText("Save and start visit").assertIsNotEnabled()
        rule.type("Customer", "Bluewater Clinic")
        // Numbers are typed a key at a time, as on the phone's keyboard.
        "12.5".forEach { rule.type("kVA", "$it") }
        "2.8, 3.1".forEach { rule.type("Reference impedance per string, mOhm (comma separated)", "$it") }
        rule.click("Save and start visit")
        // The current visit is set only after the unit is saved, so the test waits for it before
        // reading screen or state.
        rule.waitFor { rule.vm.current.value != null }
        rule.waitForText("Bluewater Clinic")
        rule.waitForText("Tosh160")
        val unit = rule.vm.current.value!!.unit
        // Checks that key-by-key input survived partial text such as "12." and "2.8," and was
        // parsed to 12.5 and the list [2.8, 3.1].
        assertEquals(Triple("Tosh160", 12.5, listOf(2.8, 3.1)), Triple(unit.nickname, unit.kva, unit.battery.referenceImpedanceMilliOhm))
    }

    @Test fun tapOnKnownUnitStartsItsVisit() {
        // The unit is stored directly through the repository, so the list must pick it up when the
        // start-a-visit screen opens.
        rule.repo.saveUnit(UnitRecord(UpsUnit(id = "u7", nickname = "Liebert80", make = "Liebert"), Site(customerName = "Harbor Labs")))
        rule.click("Start a visit")
        // A known unit is listed as nickname and make joined by a middle dot.
        rule.waitForText("Liebert80 · Liebert")
        rule.click("Liebert80 · Liebert")
        rule.waitFor { rule.vm.current.value != null }
        // The new visit carries the id of the unit that was tapped.
        assertEquals("u7", rule.vm.current.value!!.unitId)
        rule.waitForText("Harbor Labs")
    }

    /**
     * The stored technician name fills the engineer list only for a unit with no earlier visit; a
     * unit whose last visit named engineers gets those instead.
     */
    @Test fun technicianNameStartsABlankLeadEngineerOnly() {
        AppSettings(rule.activity).technicianName = "Dana Reyes"
        rule.repo.saveUnit(UnitRecord(UpsUnit(id = "u7", nickname = "Liebert80"), Site(customerName = "Harbor Labs")))
        val u8 = UpsUnit(id = "u8", nickname = "Tosh160")
        rule.repo.saveUnit(UnitRecord(u8, Site(customerName = "Bay Works")))
        rule.repo.saveVisit(visit("v0", "Bay Works", unit = u8).copy(engineers = listOf("Sam Lee")))
        rule.click("Start a visit")
        rule.click("Liebert80")
        rule.waitForText("Dana Reyes")
        // u7 has no saved visit, so the setting supplies the single engineer.
        assertEquals(listOf("Dana Reyes"), rule.vm.current.value!!.engineers)

        // Run on the UI thread; afterwards the test taps a unit again, so the unit chooser has to
        // be showing.
        rule.runOnUiThread { rule.vm.startNewVisit() }
        rule.click("Tosh160")
        rule.waitFor { rule.vm.current.value?.unitId == "u8" }
        // u8's earlier visit listed one engineer, and that list wins over the technician setting.
        assertEquals(listOf("Sam Lee"), rule.vm.current.value!!.engineers)
    }

    @Test fun editUnitFromTheListStoresItUnderItsIdAndStartsItsVisit() {
        rule.repo.saveUnit(UnitRecord(UpsUnit(id = "u7", nickname = "Liebert80"), Site(customerName = "Harbor Labs")))
        rule.click("Start a visit")
        rule.waitForText("Liebert80")
        // Only one unit is listed, so the single Edit unit button belongs to u7.
        rule.onNodeWithContentDescription("Edit unit").performClick()
        rule.waitForText("Edit UPS unit")
        rule.waitForText("Harbor Labs")
        // performTextReplacement replaces the whole field, so none of the old nickname is left.
        rule.field("Nickname (e.g. Tosh160)").performTextReplacement("Liebert80-B")
        rule.click("Save and start visit")
        rule.waitFor { rule.vm.current.value != null }
        // Saving the edit keeps id u7 and overwrites that record: one unit remains, under the new
        // nickname, not a second copy.
        assertEquals("u7", rule.vm.current.value!!.unitId)
        assertEquals(listOf("Liebert80-B"), rule.repo.listUnits().map { it.unit.nickname })
    }

    @Test fun visitSwipedFinishedThenSwipedAndDeleted() {
        rule.seed(visit("v1", "Acme Foods"))
        // A right swipe marks the visit completed.
        rule.onNodeWithText("Acme Foods", substring = true).performTouchInput { swipeRight() }
        // single() also fails if the swipe created or removed a visit.
        rule.waitFor { rule.vm.visits.value.single().completed }
        rule.waitForText("Finished")
        rule.onNodeWithText("Acme Foods", substring = true).performTouchInput { swipeLeft() }
        rule.onNodeWithText("Delete").performClick()
        // Deletion is checked on disk: the visit's folder under filesDir must be gone, not just
        // the list entry.
        rule.waitFor { !File(rule.activity.filesDir, "visits/v1").exists() }
        // With its only visit gone, the home list shows its empty message.
        rule.waitForText("No visits on this tablet", substring = true)
    }
}
