package com.rentania.upspm.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.rentania.upspm.MainActivity
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.VisitRepository

/** Drives the running MainActivity: its view model, its files and its screens. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The view model the activity's AppRoot uses. */
val AppRule.vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

val AppRule.repo: VisitRepository get() = VisitRepository(activity)

fun visit(id: String, customer: String, startedAt: String = "2026-05-04T09:00:00", unit: UpsUnit = UpsUnit(id = "u1")) =
    Visit(id = id, unitId = unit.id, startedAt = startedAt, site = Site(customerName = customer), unit = unit)

/** Saves the visits on the tablet and goes home, which lists them. */
fun AppRule.seed(vararg visits: Visit) {
    visits.forEach(repo::saveVisit)
    runOnUiThread { vm.goHome() }
    waitForText(visits.last().site.customerName)
}

fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitFor(condition: () -> Boolean) = waitUntil(10_000, condition)

fun AppRule.click(text: String, substring: Boolean = false) {
    onNodeWithText(text, substring).performScrollTo().performClick()
}

/** The text field labelled [label]. */
fun AppRule.field(label: String): SemanticsNodeInteraction = onNode(hasText(label) and hasSetTextAction())

fun AppRule.type(label: String, text: String) {
    field(label).performScrollTo().performTextInput(text)
}

/** Opens the seeded visit from the home screen, then the editor tab [name]. */
fun AppRule.openTab(name: String) {
    onNode(hasText(name) and isSelectable()).performClick()
    waitForIdle()
}

/**
 * A rule that starts MainActivity. AndroidViewModelFactory keeps the first Application it was given
 * and FileProvider the first files dir, in statics; Robolectric gives each test new ones, so both
 * are forgotten first, or later tests would work in the first test's files.
 */
fun appRule(): AppRule {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return createAndroidComposeRule<MainActivity>()
}
