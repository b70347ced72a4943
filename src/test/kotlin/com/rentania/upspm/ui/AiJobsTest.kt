/*
 * Runs the app's AI jobs end to end under Robolectric: reading a display photo and writing service
 * notes. Each test starts a local chat-completions server, points the settings at it with `ai()`
 * and sets the shadowed network online or offline. It then seeds a visit with one display photo
 * and drives the Compose screens through the AppRule helpers. Results are checked both as
 * on-screen text and on the view model's current visit, its AI queue and the saved repository.
 * Offline and missing-key cases leave a job in `aiQueue`, and `reconnect()` fires the registered
 * network callbacks so the queued job runs.
 */
package com.rentania.upspm.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import com.rentania.upspm.MainActivity
import com.rentania.upspm.core.visit.BatteryTestRecord
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.OpenRouterStub

/** The AI jobs (display photos read, service notes drafted) from MainActivity against the OpenRouter stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiJobsTest {
    /**
     * Order 0 makes the static reset run before the activity rule starts MainActivity and builds
     * its view model.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule: AppRule = createAndroidComposeRule<MainActivity>()
    /**
     * Every server a test starts is added here so `stopServers` shuts it down, even when the test
     * fails partway.
     */
    private val servers = mutableListOf<HttpServer>()

    @After fun stopServers() = servers.forEach { it.stop(0) }

    /**
     * Read from the activity's own application, so the shadow it changes is the one the view model
     * watches.
     */
    private val cm get() = rule.activity.application.getSystemService(ConnectivityManager::class.java)!!
    /**
     * A getter, so each read after a `waitFor` sees the view model's latest visit; it throws if no
     * visit is open.
     */
    private val v: Visit get() = rule.vm.current.value!!
    /**
     * The view model's own settings object, so a change made mid-test (the key set later, AI
     * switched off) applies to the next tap.
     */
    private val settings get() = rule.vm.settings

    /** Points the app at [server] (the stand-in by default) with [key]. */
    private fun ai(key: String = "sk-test", server: HttpServer = OpenRouterStub.start(0, "sk-test")) {
        // Registered before the settings change so the server is stopped whatever happens next.
        servers += server
        // An empty key lets a test check that a read is queued instead of run.
        settings.openRouterKey = key
        settings.aiEnabled = true
        // The URL is built from the bound port because the server was started on port 0, which
        // picks a free port.
        settings.openRouterUrl = "http://127.0.0.1:${server.address.port}/api/v1/chat/completions"
    }

    /** The tablet's network: validated internet, or a network that reaches nothing. */
    private fun online(on: Boolean) {
        // A fresh instance has no capabilities, so with `on` false the active network has neither
        // internet nor validation.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).run { addCapability(NET_CAPABILITY_INTERNET); addCapability(NET_CAPABILITY_VALIDATED) }
        // This only changes what the active network reports; no callback hears of it, which is why
        // `reconnect()` calls them itself.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A Toshiba G9000 visit with one display photo captioned [caption], opened on [tab]. */
    private fun open(tab: String, caption: String = "Input volts 486V, Output volts 480V") {
        // The visit carries a battery test record, so report generation later is not held back by
        // a missing battery test.
        val visit = visit("v1", "Acme Foods", unit = UpsUnit(id = "u1", parameterLayout = "toshiba-g9000")).copy(
            photos = listOf(Photo("p1", PhotoKind.DISPLAY, "photos/p1.jpg", caption)),
            batteryTest = BatteryTestRecord("load", result = "pass"),
        )
        // A real 64x48 JPEG is written under the visit's photos directory, at the name the Photo's
        // path points to.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(rule.repo.photosDir("v1"), "p1.jpg"))
        rule.seed(visit)
        rule.click("Acme Foods", substring = true)
        // The editor has to be showing before `openTab` can find its selectable tab.
        rule.waitFor { rule.vm.screen.value is Screen.VisitEditor }
        rule.openTab(tab)
    }

    /** Lets the last message's snackbar time out, so it covers no button. */
    private fun quiet() {
        // Moves the Compose test clock 10 s ahead, past the snackbar's display time.
        rule.mainClock.advanceTimeBy(10_000)
        rule.waitFor { rule.vm.message.value == null }
    }

    /** The network comes back: the view model's network callback hears of it. */
    private fun reconnect() {
        online(true)
        // Callbacks are invoked on the UI thread, as the platform would deliver them;
        // `activeNetwork` must not be null here.
        rule.runOnUiThread { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) } }
    }

    /** Taps the photo card's AI button, further down the Photos tab's list. */
    private fun readWithAi(button: String = "Read values with AI") {
        // The earlier snackbar is cleared first so it cannot sit over the button.
        quiet()
        // `onNode` needs exactly one scrollable list on the Photos tab; the AI button lies below
        // the first screenful.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(button))
        rule.click(button)
    }

    /**
     * Reads the photo online, accepts the values, changes the caption, reads again and ignores the
     * second result.
     */
    @Test fun displayPhotoReadOnlineThenAcceptedAndIgnored() {
        ai(); online(true); open("Photos")
        readWithAi()
        // Both conditions are needed: the suggestion card and the photo's `aiReadAt` stamp are set
        // by the same read.
        rule.waitFor { v.suggestions.isNotEmpty() && v.photos[0].aiReadAt.isNotBlank() }
        rule.waitForText("Read by AI", substring = true)
        rule.openTab("Readings")
        rule.waitForText("Input volts: 486V")
        rule.click("Accept the values")
        rule.waitFor { v.suggestions.isEmpty() }
        // Accepting copies both values from the caption given in `open` into the visit's
        // parameters.
        assertEquals("486V" to "480V", v.parameters["input_volts"] to v.parameters["output_volts"])

        rule.openTab("Photos")
        // `saveNow` writes at once instead of after the edit delay, and the wait below makes sure
        // the file holds the new caption before the second read.
        rule.runOnUiThread { rule.vm.updatePhoto("p1") { it.copy(caption = "Input volts 490V") }; rule.vm.saveNow() }
        rule.waitFor { rule.repo.loadVisit("v1").photos[0].caption == "Input volts 490V" }
        // After the first read stamped the photo, the button's text changes to "Read again".
        readWithAi("Read again")
        rule.waitFor { v.suggestions.isNotEmpty() }
        rule.openTab("Readings")
        rule.waitForText("Input volts: 490V")
        rule.click("Ignore")
        rule.waitFor { v.suggestions.isEmpty() }
        // Ignoring the 490V suggestion leaves the accepted 486V in place.
        assertEquals("486V", v.parameters["input_volts"])
    }

    /**
     * An offline read is queued, shows two queued messages, and runs once `reconnect()` reports
     * the network.
     */
    @Test fun offlineReadWaitsAndRunsWhenTheNetworkComesBack() {
        ai(); online(false); open("Photos")
        readWithAi()
        rule.waitForText("Queued. The photo will be read when the tablet is online.")
        rule.waitForText("Queued for AI reading; runs with signal.")
        assertEquals(1, rule.vm.aiQueue.list().size)

        reconnect()
        // The suggestion is matched by kind and by its source photo id, p1.
        rule.waitFor { v.suggestions.any { it.kind == "readings" && it.source == "p1" } }
        assertTrue(v.photos[0].aiReadAt.isNotBlank())
        // A successful run removes the job from the queue.
        assertTrue(rule.vm.aiQueue.list().isEmpty())
    }

    /**
     * With no key the read is queued; once a key is set, a caption with no reading fails and the
     * job stays queued with its error.
     */
    @Test fun noKeyQueuesTheReadAndAnEmptyReadingStaysQueuedWithItsError() {
        // This caption contains no value, so the server's reply finds no reading.
        ai(key = ""); online(true); open("Photos", caption = "Front panel, alarm light off")
        readWithAi()
        rule.waitForText("Queued. Add your OpenRouter key in Settings to run it.")
        assertEquals(1, rule.vm.aiQueue.list().size)

        // Setting the key and tapping again runs the queued job; it does not add a second one,
        // since the queue still holds one job below.
        settings.openRouterKey = "sk-test"
        readWithAi()
        rule.waitForText("AI read failed (try 1 of 5): no readings found in photo: The caption names no reading.")
        val job = rule.vm.aiQueue.list().single()
        // The failure is recorded on the job itself, as its error text and an attempt count of 1.
        assertEquals("no readings found in photo: The caption names no reading." to 1, job.lastError to job.attempts)
        // A failed read adds no suggestion and leaves the photo unstamped.
        assertTrue(v.suggestions.isEmpty() && v.photos[0].aiReadAt.isBlank())
    }

    /**
     * Online with AI on, the notes are written straight into the visit; with AI off, the data-only
     * draft fills the same section.
     */
    @Test fun notesDraftedThenWrittenByAiAndDataOnlyWithAiOff() {
        ai(); online(true); open("Notes")
        rule.click("Draft every section with AI")
        rule.waitForText("Service notes written by AI from this visit's data.", substring = true)
        assertTrue(v.serviceNotes.inspection.startsWith("A visual inspection") && v.notesAuto)
        // Unlike the offline case, the AI notes go straight into the visit rather than arriving as
        // a card, and nothing stays queued.
        assertTrue(v.suggestions.isEmpty() && rule.vm.aiQueue.list().isEmpty())

        settings.aiEnabled = false
        // The section is cleared on the UI thread, so the later text must come from the new draft.
        rule.runOnUiThread { rule.vm.update { it.copy(serviceNotes = it.serviceNotes.copy(inspection = "")) } }
        rule.click("Draft every section with AI")
        rule.waitForText("Service notes drafted from the visit data. AI is switched off in Settings.", substring = true)
        assertTrue(v.serviceNotes.inspection.startsWith("A visual inspection"))
    }

    /**
     * Offline, the data-only draft is applied at once and a "notes" job waits; after reconnecting,
     * the AI text arrives as a card that the user accepts.
     */
    @Test fun notesOfflineKeepTheDraftAndTheAiVersionComesAsACardWithSignal() {
        ai(); online(false); open("Notes")
        rule.click("Draft every section with AI")
        rule.waitForText("No signal: the AI version will be written when the phone is back online", substring = true)
        // The data draft is written at once, and no card exists until the AI job runs.
        assertTrue(v.serviceNotes.inspection.startsWith("A visual inspection") && v.suggestions.isEmpty())
        assertEquals("notes", rule.vm.aiQueue.list().single().kind)

        reconnect()
        rule.waitForText("AI-polished notes")
        // The snackbar is left to time out before the card's button is used.
        quiet()
        rule.click("Use these notes")
        rule.waitFor { v.suggestions.isEmpty() }
        assertTrue(rule.vm.aiQueue.list().isEmpty())
    }

    /**
     * A reply containing a number absent from the visit's facts is rejected, and the data draft
     * stays.
     */
    @Test fun notesReplyThatInventsNumbersIsRejectedAndTheDraftStays() {
        // "12" appears in the reply but nowhere in the seeded visit.
        val invented = """{"inspection":"All 12 fans were replaced.","measurements":"Checked.","batteries":"Checked."}"""
        // The notes JSON is escaped into the `content` string of a chat-completion reply.
        val reply = """{"choices":[{"message":{"role":"assistant","content":"${invented.replace("\"", "\\\"")}"}}]}"""
        // This one-off server on a loopback port returns that fixed reply to any request on the
        // path.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/api/v1/chat/completions") { ex ->
                ex.requestBody.readAllBytes()
                // The request body is drained before answering; the exact length is sent, and the
                // exchange is closed to finish the response.
                val body = reply.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); ex.close()
            }
            start()
        }
        ai(server = server); online(true); open("Notes")
        rule.click("Draft every section with AI")
        rule.waitForText("AI version rejected: reply contained numbers not in the facts: 12", substring = true)
        assertTrue(v.serviceNotes.inspection.startsWith("A visual inspection"))
        // No part of the rejected reply is applied, including sections that hold no number.
        assertTrue(v.serviceNotes.measurements != "Checked.")
    }

    /**
     * Generating the report first runs the photo read and the notes writing, then builds the
     * document.
     */
    @Test fun generateReadsPhotosAndWritesNotesBeforeTheReport() {
        // A caption holding one value gives the "1 reading(s)" in the expected note.
        ai(); online(true); open("Report", caption = "Input volts 486V")
        rule.click("Generate report")
        // Waits until the report has left both the idle and working states, whether it ends done
        // or otherwise.
        rule.waitFor { rule.vm.report.value !is ReportState.Working && rule.vm.report.value !is ReportState.Idle }
        val notes = rule.vm.reportNotes.value
        assertTrue(notes.toString(), "AI read 1 display photo(s): 1 reading(s) filled in." in notes)
        assertTrue(notes.toString(), "Service notes written by AI from this visit's data." in notes)
        rule.waitForText("Filled in automatically")
        rule.waitForText("AI read 1 display photo(s): 1 reading(s) filled in.", substring = true)
        // Any state other than Done fails the test and prints that state.
        val done = rule.vm.report.value as? ReportState.Done ?: error("report: ${rule.vm.report.value}")
        // The report is a Word document, which is a zip; its body text is in word/document.xml.
        val doc = ZipFile(done.file).use { z -> z.getInputStream(z.getEntry("word/document.xml")).readBytes().decodeToString() }
        // Both the photo's read value and the AI-written inspection text must appear in the
        // document.
        assertTrue("486V" in doc && v.serviceNotes.inspection in doc)
    }
}
