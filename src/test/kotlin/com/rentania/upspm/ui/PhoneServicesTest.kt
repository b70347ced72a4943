/*
 * Exercises the app's hand-offs to other apps and to shared storage on a live MainActivity: camera
 * capture, the gallery and file pickers, importing battery-tester files and an office report, and
 * sending or opening the generated report. The app's outgoing intents are caught with
 * Robolectric's activity shadow through asked. answer then feeds back a result as the other app
 * would and waits for the UI to settle. A PhoneMediaStore installed before each test supplies the
 * entries the pickers return, and its items show what the app published. Each test first seeds a
 * visit and opens the tab under test through open.
 */
package com.rentania.upspm.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import com.rentania.upspm.MainActivity
import com.rentania.upspm.core.ibex.IbexDump
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The phone's own services from the running MainActivity: camera, pickers, sharing and the media store. */
@RunWith(RobolectricTestRunner::class)
class PhoneServicesTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule: AppRule = createAndroidComposeRule<MainActivity>()
    private lateinit var store: PhoneMediaStore
    /**
     * A real 8x6 image encoded by ImageIO, so the bytes form a valid JPEG that can be compared
     * byte for byte after each copy.
     */
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /**
     * Runs before each test, after the rules have started the activity.
     */
    @Before fun phone() { store = PhoneMediaStore.install() }

    /**
     * Seeds the visit, opens it from the home list by its customer name, switches to tab and
     * returns the current visit as the editor holds it.
     */
    private fun open(v: Visit, tab: String): Visit {
        rule.seed(v)
        rule.click(v.site.customerName)
        rule.waitForText(tab)
        rule.openTab(tab)
        return rule.vm.current.value!!
    }

    /** The intent the app started for a result. */
    private fun asked(): Intent = shadowOf(rule.activity).nextStartedActivityForResult.intent

    /** Answers [asked] as the other app does. */
    private fun answer(asked: Intent, code: Int, data: Intent? = null) {
        // Delivers the result to the activity's pending request for that intent.
        shadowOf(rule.activity).receiveResult(asked, code, data)
        // Waits until the result is handled before the caller inspects state.
        rule.waitForIdle()
    }

    /**
     * list() returns null when the folder is missing, which the !! turns into a failure.
     */
    private fun photoFiles(v: Visit) = rule.repo.photosDir(v.id).list()!!.toList()

    @Test fun cameraShotIsListedSavedAndCopiedToPictures() {
        val v = open(visit("v1", "Acme Foods"), "Photos")
        rule.click("Issue")
        val cancelled = asked()
        val output = cancelled.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        rule.activity.contentResolver.openOutputStream(output)!!.close()   // camera opened its file, user backed out
        // The result is RESULT_CANCELED even though the output file now exists, empty.
        answer(cancelled, Activity.RESULT_CANCELED)
        // Nothing may remain from the cancelled shot: no photo entry in the visit and no file in
        // its photo folder.
        assertEquals(emptyList<Any>(), rule.vm.current.value!!.photos + photoFiles(v))

        rule.click("Display")
        val shot = asked()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        val uri = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera is asked to write into a URI served under the app's own file provider
        // authority.
        assertEquals("com.rentania.upspm.files", uri.authority)
        // Writing the JPEG through the resolver plays the camera's part before answering OK.
        rule.activity.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg) }
        answer(shot, Activity.RESULT_OK)
        // Scrolls the Photos list until a Remove control exists, which shows the new photo on
        // screen.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Remove"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))   // the edit is saved 400 ms later
        // loadVisit may throw before the first save lands, so an exception counts as not yet.
        rule.waitFor { runCatching { rule.repo.loadVisit(v.id).photos.size == 1 }.getOrDefault(false) }
        val photo = rule.repo.loadVisit(v.id).photos.single()
        assertEquals(PhotoKind.DISPLAY, photo.kind)
        // The photo's file path is relative to the visit folder, and the stored bytes match what
        // the camera wrote.
        assertArrayEquals(jpeg, File(rule.repo.visitDir(v.id), photo.file).readBytes())
        // IS_PENDING "0" marks a media-store entry whose write is finished and published.
        rule.waitFor { store.items.any { it[MediaStore.MediaColumns.IS_PENDING] == "0" } }
        val copy = store.items.single()
        // The public copy goes to a per-visit folder under Pictures named by the report base name.
        assertEquals("Pictures/UPS PM/${VisitJson.reportBaseName(v)}", copy[MediaStore.MediaColumns.RELATIVE_PATH])
        // The name is "display-" then digits, dashes and T, ending in .jpg; on failure the message
        // shows the actual name.
        assertTrue(copy[MediaStore.MediaColumns.DISPLAY_NAME]!!, copy[MediaStore.MediaColumns.DISPLAY_NAME]!!.matches(Regex("display-[-0-9T]+\\.jpg")))
        assertArrayEquals(jpeg, copy.bytes)
    }

    @Test fun galleryImportAddsPickedImagesAndCountsAnUnreadableOne() {
        val v = open(visit("v1", "Acme Foods"), "Photos")
        // Three picks: two real store entries and a URI with id 99 that was never put in the
        // store, so it cannot be opened.
        val picked = listOf(store.put(images, "a.jpg", jpeg), store.put(images, "b.jpg", jpeg), Uri.withAppendedPath(images, "99"))
        rule.click("Import from gallery", substring = true)
        // Choosing a kind before picking tags every imported photo with that kind.
        rule.onNodeWithText("Nameplate  ·  unit label").performClick()
        val pick = asked()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // The picker is limited to images through EXTRA_MIME_TYPES.
        assertEquals(listOf("image/*"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // All three URIs go in one ClipData, the way a multi-select picker returns them.
        val clip = ClipData.newRawUri(null, picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        answer(pick, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Worked example: 3 picked and 1 unreadable, so the message reports 2 of 3.
        rule.waitForText("Added 2 of 3 photo(s); the rest could not be read")
        assertEquals(listOf(PhotoKind.NAMEPLATE, PhotoKind.NAMEPLATE), rule.vm.current.value!!.photos.map { it.kind })
        // Only the two readable images were copied into the photo folder.
        assertEquals(2, photoFiles(v).size)
    }

    /** An IBEX-Pro memory image: bank 1 "UPS-A" with jar 1 at 13.5 V, 2.345 mOhm, 25 C. */
    private fun ibexImage() = ByteArray(IbexDump.EXPECTED_SIZE) { -1 }.also { b ->
        "pqmJ".toByteArray().copyInto(b)
        "UPS-A     ".toByteArray().copyInto(b, 224)
        // Every byte not written here stays -1.
        byteArrayOf(0x58, 0x0F, 0x02, 0x29, 0x09, 0x19).copyInto(b, 1124)
    }

    @Test fun ibexFileImportTakesARawImageAndAnExmonsExport() {
        // The unit's one reference value, 2.5, is what the attach message reports as ref 2.50.
        val unit = UpsUnit(id = "u1", battery = BatterySystem(referenceImpedanceMilliOhm = listOf(2.5)))
        val v = open(visit("v1", "Acme Foods", unit = unit), "Batteries")
        val files = MediaStore.Files.getContentUri("external")
        // Each call opens the file picker and answers it with a new store entry holding the given
        // name and bytes.
        fun import(name: String, bytes: ByteArray) {
            rule.click("Import a saved IBEX file instead")
            val pick = asked()
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
            answer(pick, Activity.RESULT_OK, Intent().setData(store.put(files, name, bytes)))
        }
        import("IBEX 0514.bin", ibexImage())
        // The raw image yields bank A with one jar; the message echoes the reference taken from
        // the unit.
        rule.waitForText("Attached 1 string(s) with last report's references: A (1 jars, ref 2.50)")
        assertEquals("IBEX-Pro raw download", rule.vm.ibex.value!!.kind)
        // The saved copy's name has the space replaced by an underscore, and its bytes are kept
        // unchanged in the visit's tester folder.
        assertEquals(listOf("IBEX_0514.bin"), rule.vm.current.value!!.ibexImageFiles)
        assertArrayEquals(ibexImage(), File(rule.repo.ibexDir(v.id), "IBEX_0514.bin").readBytes())

        import("exmons.txt", "IBEX Impedance Data\r\nNAME\tUPS-A\r\nCell 1\t2.345\t13.41\t25\r\nCell 2\t2.401\t13.38\t25".toByteArray())
        // The text export lists two cells, so the same bank A now attaches with 2 jars.
        rule.waitForText("Attached 1 string(s) with last report's references: A (2 jars, ref 2.50)")
        assertEquals("Exmons export", rule.vm.ibex.value!!.kind)
        // The impedances come straight from the export's first numeric column.
        assertEquals(listOf(2.345, 2.401), rule.vm.current.value!!.stringTests.single().jars.map { it.impedanceMilliOhm })

        import("notes.txt", "hello".toByteArray())
        // A text file without the export header is refused, and the reason is shown.
        rule.waitForText("Could not read file: Not an IBEX Impedance Data export")
    }

    @Test fun officeReportStartsAVisitWithItsMeasurementsAsThePreviousOne() {
        // A visit built in memory and rendered to a .docx by the report generator serves as the
        // office report to import.
        val office = Visit(
            id = "office", unitId = "u9", jobNumber = "12345", contractNumber = "C1", startedAt = "2025-11-03T09:00:00",
            site = Site(customerName = "Harbor Labs"), unit = UpsUnit(id = "u9", nickname = "Tosh160", make = "Toshiba"),
            stringTests = listOf(StringTest("A", 1, referenceImpedanceMilliOhm = 2.5, jars = listOf(JarResult(1, 2.6, 13.5)))),
        )
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        fun pick(name: String, bytes: ByteArray) {
            // Each call opens the document picker and answers it with a Downloads entry of the
            // given name and bytes.
            rule.click("Start from an office report")
            answer(asked(), Activity.RESULT_OK, Intent().setData(store.put(downloads, name, bytes)))
        }
        rule.click("Start a visit")
        pick("notes.docx", "not a report".toByteArray())
        rule.waitForText("Could not import:", substring = true)
        // A failed import must not start a visit.
        assertEquals(null, rule.vm.current.value)

        pick("Harbor.docx", ReportGenerator.default().generate(office, emptyMap()))
        // The message confirms the unit details were taken and shows the earlier visit's date as
        // month/day/year.
        rule.waitForText("Imported Harbor.docx: unit details plus its measurements as the previous visit (11/03/2025)", substring = true)
        // The previous visit may be set after the current one, so it is awaited before reading.
        rule.waitFor { rule.vm.previous.value != null }
        val now = rule.vm.current.value!!
        assertEquals(listOf("Harbor Labs", "Tosh160"), listOf(now.site.customerName, now.unit.nickname))
        val previous = rule.vm.previous.value!!
        assertEquals("2025-11-03", previous.startedAt.take(10))
        // The jar results read back from the generated document equal the ones it was built from.
        assertEquals(office.stringTests.single().jars, previous.stringTests.single().jars)
    }

    @Test fun reportIsKeptOnThePhoneSentAndOpened() {
        // The visit lists one tester file, written to disk next so the report has a companion file
        // to publish.
        val v = open(visit("v1", "Acme Foods").copy(ibexImageFiles = listOf("IBEX_1.bin")), "Report")
        File(rule.repo.ibexDir(v.id), "IBEX_1.bin").writeBytes(ibexImage())
        rule.click("Generate report")
        // Generation may stop at a warnings check first; either branch ends with a finished
        // report.
        rule.waitFor { rule.vm.report.value.let { it is ReportState.Blocked || it is ReportState.Done } }
        if (rule.vm.report.value is ReportState.Blocked) rule.click("Generate anyway")
        rule.waitForText("Send report")
        val docx = (rule.vm.report.value as ReportState.Done).file
        // Waits for two finished media-store entries: the report and the tester file.
        rule.waitFor { store.items.count { it[MediaStore.MediaColumns.IS_PENDING] == "0" } == 2 }
        val base = VisitJson.reportBaseName(v)
        // The .docx under the report base name comes first, then the tester file under its own
        // name.
        assertEquals(listOf("$base.docx", "IBEX_1.bin"), store.items.map { it[MediaStore.MediaColumns.DISPLAY_NAME] })
        // Both land in the same per-visit folder under Documents.
        assertEquals(setOf("Documents/UPS PM/$base"), store.items.map { it[MediaStore.MediaColumns.RELATIVE_PATH] }.toSet())
        assertArrayEquals(docx.readBytes(), store.items[0].bytes)

        rule.click("Send report")
        // Send goes out as a chooser wrapping an ACTION_SEND intent.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.rentania.upspm.files", uri.authority)
        // The receiving app gets read permission on the URI through the intent flag.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the shared URI through the resolver yields the same bytes as the report file.
        assertArrayEquals(docx.readBytes(), rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        rule.click("Open in Word or Docs")
        val view = shadowOf(rule.activity).nextStartedActivity
        // Open uses ACTION_VIEW with the same URI and MIME type as the send intent.
        assertEquals(listOf(Intent.ACTION_VIEW, uri, send.type), listOf(view.action, view.data, view.type))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // checkActivities(true) makes Robolectric fail to start any activity that does not
        // resolve, so the second Open attempt fails.
        shadowOf(rule.activity.application).checkActivities(true)   // no app for Word files
        rule.click("Open in Word or Docs")
        // The failed start is reported on screen.
        rule.waitForText("No app on this phone opens Word files", substring = true)
    }
}
