/*
 * Runs the app's server features on a live MainActivity against the ReportServer stub on a
 * loopback port. It covers syncing units, visits and a key, opening a visit from a unit code,
 * backing up a visit with its photos, and checking for or downloading app updates. startServer
 * gives each test a fresh data folder, version file and APK file under a TemporaryFolder, and
 * points the update check at the stub. useServer stores the address and token only when a test
 * wants the server configured. onServer writes visits into the server's folder directly, so the
 * app has something to pull.
 */
package com.rentania.upspm.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.rentania.upspm.MainActivity
import com.rentania.upspm.TcColors
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.data.AppSettings
import com.rentania.upspm.data.UnitRecord
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.ReportServer
import java.io.File
import java.net.URL

/** The report server's jobs from the running MainActivity against stubs/ReportServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule: AppRule = createAndroidComposeRule<MainActivity>()
    /**
     * Holds the stub's data folder, version file and APK file, all removed after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var server: HttpServer
    private lateinit var data: File
    private lateinit var versionJson: File
    private lateinit var apk: File
    private lateinit var url: String
    /**
     * A getter, so every use builds a new AppSettings over the current activity.
     */
    private val settings get() = AppSettings(rule.activity)

    @Before fun startServer() {
        data = tmp.newFolder("server")
        versionJson = tmp.newFile("version.json")
        // Port 0 lets the system pick a free port; "tok" is the token the stub accepts, and the
        // APK file is kept in apk as it is created.
        server = ReportServer.start(0, "tok", data, "sk-or-server", versionJson, tmp.newFile("UPS-PM-App.apk").also { apk = it })
        // The address is built from the port actually bound.
        url = "http://127.0.0.1:${server.address.port}"
        // Points the update check at the stub's version file under /app/.
        settings.updateVersionUrl = "$url/app/version.json"
        // Signal: the active network reaches the internet.
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        // A capabilities object with both the internet and validated flags is assigned to the
        // active network, so the app sees a usable connection.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Stops with zero delay.
     */
    @After fun stopServer() = server.stop(0)  // a second stop is harmless

    /**
     * Configures the app for the stub; any other token makes the stub refuse requests, as the 401
     * in the sync test shows.
     */
    private fun useServer(token: String = "tok") {
        settings.serverUrl = url
        settings.serverToken = token
    }

    /** A visit stored in the server's data folder. */
    private fun onServer(v: Visit) = File(data, "visits/${v.id}").run { mkdirs(); File(this, "visit.json").writeText(VisitJson.encode(v)) }

    /**
     * On the server this unit exists only inside the seeded visits, never as its own unit file.
     */
    private val u9 = UpsUnit(id = "u9", nickname = "Eaton93", make = "Eaton")

    /**
     * Two visits for u9 plus a unit file for u5 give the 2 units and 2 new visits in the sync
     * message.
     */
    @Test fun syncPullsUnitsVisitsAndTheAiKey() {
        onServer(visit("s1", "Northgate Depot", "2026-02-01T09:00:00", u9))
        onServer(visit("s2", "Northgate Depot", "2026-05-01T09:00:00", u9))
        File(data, "units").mkdirs()
        File(data, "units/u5.json").writeText("""{"unit":{"id":"u5","nickname":"Apc20"},"site":{"customerName":"Quay Hotel"}}""")
        rule.onNodeWithContentDescription("Settings").performClick()
        // Entered through the Settings form here rather than through useServer, so the form is
        // covered as well.
        rule.field("Server address").performTextReplacement(url)
        rule.field("Server token").performTextReplacement("tok")
        rule.click("Save")
        rule.onNodeWithContentDescription("Sync").performClick()
        rule.waitForText("Synced 2 units, 2 new visits. AI key received from the server")
        rule.waitForText("Northgate Depot", substring = true)
        assertEquals(setOf("s1", "s2"), rule.repo.listVisits().map { it.id }.toSet())
        assertEquals(setOf("u5", "u9"), rule.repo.listUnits().map { it.unit.id }.toSet())
        // The key handed out by the stub ends up in settings.
        assertEquals("sk-or-server", settings.openRouterKey)

        // A wrong token makes the stub answer 401, and the message passes that status through.
        useServer("wrong")
        rule.onNodeWithContentDescription("Sync").performClick()
        rule.waitForText("Sync failed: Server HTTP 401: unauthorized")
    }

    @Test fun unitCodeStartsTheVisitOfALocalOrServerUnit() {
        useServer()
        // A code that is not in the unit URI form is refused and echoed back.
        rule.type("Unit code", "hello")
        rule.click("Open")
        rule.waitForText("Not a Tech Connect unit code: hello")

        onServer(visit("s1", "Northgate Depot", "2026-05-01T09:00:00", u9))
        // u9 exists only on the server, reached through its visit s1, so opening it needs the
        // server lookup.
        rule.type("Unit code", "upspm://unit/u9")
        rule.click("Open")
        rule.waitFor { rule.vm.screen.value is Screen.VisitEditor }
        assertEquals("u9", rule.vm.current.value!!.unitId)
        assertEquals("Northgate Depot", rule.vm.current.value!!.site.customerName)
        // Opening the server unit also brings its visit s1 into local storage.
        rule.waitFor { rule.repo.listVisits().any { it.id == "s1" } }

        // Leaves the editor on the UI thread so the unit code field is on screen again.
        rule.runOnUiThread { rule.vm.goHome() }
        // u7 exists only locally, so this path does not depend on the server.
        rule.repo.saveUnit(UnitRecord(UpsUnit(id = "u7", nickname = "Liebert80"), Site(customerName = "Harbor Labs")))
        rule.type("Unit code", "upspm://unit/u7")
        rule.click("Open")
        rule.waitFor { rule.vm.current.value?.unitId == "u7" }
        rule.waitForText("Harbor Labs")
    }

    @Test fun uploadFromTheReportTabSendsTheVisitAndEachPhotoOnce() {
        val photo = Photo(id = "p1", kind = PhotoKind.NAMEPLATE, file = "photos/p1.jpg", caption = "Plate")
        rule.seed(visit("v1", "Acme Foods").copy(photos = listOf(photo)))
        // Arbitrary bytes; only equality is checked.
        val bytes = byteArrayOf(-1, -40, -1, 1, 2, 3)
        File(rule.repo.photosDir("v1"), "p1.jpg").writeBytes(bytes)
        rule.click("Acme Foods", substring = true)
        rule.waitFor { rule.vm.current.value != null }
        rule.openTab("Report")
        // The first attempt runs with no server in settings.
        rule.click("Back up to office server")
        rule.waitForText("No server configured (Settings)")

        useServer()
        rule.click("Back up to office server")
        rule.waitForText("Uploaded", substring = true)
        // Where the stub keeps the uploaded photo, mirroring the local path photos/p1.jpg under
        // the visit.
        val held = File(data, "visits/v1/photos/p1.jpg")
        assertEquals("v1", VisitJson.decode(File(data, "visits/v1/visit.json").readText()).id)
        assertArrayEquals(bytes, held.readBytes())

        // The held copy is overwritten with the single byte 9; if the second backup re-sent the
        // photo, the original six bytes would come back.
        held.writeBytes(byteArrayOf(9))
        rule.click("Back up to office server")
        // Waits on the status value rather than the text, since the text from the first upload is
        // already on screen.
        rule.waitFor { rule.vm.uploadStatus.value.startsWith("Uploaded") }
        assertArrayEquals("a held photo is not sent again", byteArrayOf(9), held.readBytes())
    }

    @Test fun checkForUpdatesAndDownloadTheApp() {
        // Version code 73 and a size of 5767168 bytes, which the message shows as 5 MB.
        versionJson.writeText("""{"versionName":"2026.10.01-1a2b3c4","versionCode":73,"builtAt":"2026-10-01T08:30:00","size":5767168}""")
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.click("Check for updates")
        val available = "Update available: 2026.10.01-1a2b3c4 (5 MB, built 2026-10-01 08:30). This phone has 2026.09.09-0ed5694."
        rule.waitForText(available)
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text's layout, whose style gives the colour
        // it is drawn in.
        rule.onNodeWithText(available).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        // An available update is drawn in amber.
        assertEquals(TcColors.Amber, layout.single().layoutInput.style.color)

        // The same version name as the phone's, with code 72, so the check reports nothing new.
        versionJson.writeText("""{"versionName":"2026.09.09-0ed5694","versionCode":72,"builtAt":"2026-09-09T10:00:00","size":5767168}""")
        rule.click("Check for updates")
        rule.waitForText("This phone has the current version (2026.09.09-0ed5694).")

        // With the stub stopped, the check cannot connect.
        server.stop(0)
        rule.click("Check for updates")
        rule.waitForText("Could not reach the download server.")
    }

    @Test fun downloadAppOpensTheFeedsApkInTheBrowser() {
        // Four bytes are enough, because the test only checks that the link serves these exact
        // bytes.
        apk.writeBytes(byteArrayOf(0x50, 0x4b, 3, 4))
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.click("Download app")
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The browser is sent to the APK that sits next to version.json under /app/.
        assertEquals("$url/app/UPS-PM-App.apk", intent.dataString)
        // Fetching that URL from the stub returns the file's bytes, so the link works.
        assertArrayEquals(apk.readBytes(), URL(intent.dataString).readBytes())
    }
}
