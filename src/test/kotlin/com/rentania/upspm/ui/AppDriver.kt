package com.rentania.upspm.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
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
import org.junit.rules.ExternalResource

/** Drives the running MainActivity: its view model, its files and its screens. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Put before the activity rule (order 0). AndroidViewModelFactory keeps the first Application it
 * saw in a static, and FileProvider the first files dir; Robolectric starts a new Application for
 * every test in the same class loader, so without this reset the second test's AppViewModel would
 * read the first test's files.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}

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
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits up to 20 s (the machine is shared) for [condition], letting the main looper run the view model's results. */
fun AppRule.waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Condition still not met after 20 s on\n" + onRoot().printToString() }
        Thread.sleep(20)
    }
}

/**
 * The one node [matcher] finds, scrolled into view: a lazy list (the tabs) composes its items only
 * when shown, so until the node is there each lazy list on screen is scrolled to it; a screen just
 * opened may still be composing, so this waits for it as a user would.
 */
fun AppRule.show(matcher: SemanticsMatcher): SemanticsNodeInteraction {
    waitFor {
        onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
            onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().indices.any { i ->
                runCatching { onAllNodes(hasScrollToIndexAction())[i].performScrollToNode(matcher) }.isSuccess
            }
    }
    return onNode(matcher).also { node -> runCatching { node.performScrollTo() } }
}

/** Clicks through the node's click action, so a snackbar over it does not take the tap. */
fun AppRule.click(text: String, substring: Boolean = false) {
    show(hasText(text, substring)).performSemanticsAction(SemanticsActions.OnClick)
}

/** The text field labelled [label]. */
fun AppRule.field(label: String): SemanticsNodeInteraction = show(hasText(label) and hasSetTextAction())

fun AppRule.type(label: String, text: String) {
    field(label).performTextInput(text)
}

/** Opens the visit listed as [customer] on the home screen. */
fun AppRule.openVisit(customer: String) {
    onNodeWithText(customer, substring = true).performClick()
    waitFor { vm.screen.value is Screen.VisitEditor }
}

/** Shows the editor tab [name]. */
fun AppRule.openTab(name: String) {
    waitFor { onAllNodes(hasText(name) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasText(name) and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}
