package com.rentania.upspm.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import com.rentania.upspm.core.visit.PhotoKind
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
    @get:Rule val rule = appRule()
    private lateinit var store: PhoneMediaStore
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    @Before fun phone() { store = PhoneMediaStore.install() }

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
        shadowOf(rule.activity).receiveResult(asked, code, data)
        rule.waitForIdle()
    }

    private fun photoFiles(v: Visit) = rule.repo.photosDir(v.id).list()!!.toList()

    @Test fun cameraShotIsListedSavedAndCopiedToPictures() {
        val v = open(visit("v1", "Acme Foods"), "Photos")
        rule.click("Issue")
        val cancelled = asked()
        val output = cancelled.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        rule.activity.contentResolver.openOutputStream(output)!!.close()   // camera opened its file, user backed out
        answer(cancelled, Activity.RESULT_CANCELED)
        assertEquals(emptyList<Any>(), rule.vm.current.value!!.photos + photoFiles(v))

        rule.click("Display")
        val shot = asked()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        val uri = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.rentania.upspm.files", uri.authority)
        rule.activity.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg) }
        answer(shot, Activity.RESULT_OK)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Remove"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))   // the edit is saved 400 ms later
        rule.waitFor { runCatching { rule.repo.loadVisit(v.id).photos.size == 1 }.getOrDefault(false) }
        val photo = rule.repo.loadVisit(v.id).photos.single()
        assertEquals(PhotoKind.DISPLAY, photo.kind)
        assertArrayEquals(jpeg, File(rule.repo.visitDir(v.id), photo.file).readBytes())
        rule.waitFor { store.items.any { it[MediaStore.MediaColumns.IS_PENDING] == "0" } }
        val copy = store.items.single()
        assertEquals("Pictures/UPS PM/${VisitJson.reportBaseName(v)}", copy[MediaStore.MediaColumns.RELATIVE_PATH])
        assertTrue(copy[MediaStore.MediaColumns.DISPLAY_NAME]!!, copy[MediaStore.MediaColumns.DISPLAY_NAME]!!.matches(Regex("display-[-0-9T]+\\.jpg")))
        assertArrayEquals(jpeg, copy.bytes)
    }

    @Test fun galleryImportAddsPickedImagesAndCountsAnUnreadableOne() {
        val v = open(visit("v1", "Acme Foods"), "Photos")
        val picked = listOf(store.put(images, "a.jpg", jpeg), store.put(images, "b.jpg", jpeg), Uri.withAppendedPath(images, "99"))
        rule.click("Import from gallery", substring = true)
        rule.onNodeWithText("Nameplate  ·  unit label").performClick()
        val pick = asked()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        assertEquals(listOf("image/*"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val clip = ClipData.newRawUri(null, picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        answer(pick, Activity.RESULT_OK, Intent().apply { clipData = clip })
        rule.waitForText("Added 2 of 3 photo(s); the rest could not be read")
        assertEquals(listOf(PhotoKind.NAMEPLATE, PhotoKind.NAMEPLATE), rule.vm.current.value!!.photos.map { it.kind })
        assertEquals(2, photoFiles(v).size)
    }
}
