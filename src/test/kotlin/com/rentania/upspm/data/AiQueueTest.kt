package com.rentania.upspm.data

import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.OpenRouterStub

@RunWith(RobolectricTestRunner::class)
class AiQueueTest {
    @Test
    fun aDisplayPhotoIsReadIntoASuggestionAndStampedRead() {
        val app = RuntimeEnvironment.getApplication()
        val repo = VisitRepository(app)
        val settings = AppSettings(app)
        val stub = OpenRouterStub.start(0, "sk-t")
        try {
            settings.openRouterKey = "sk-t"
            settings.openRouterUrl = "http://127.0.0.1:${stub.address.port}/api/v1/chat/completions"
            repo.saveVisit(Visit(id = "v1", unitId = "u1", unit = UpsUnit("u1"),
                photos = listOf(Photo("p1", PhotoKind.DISPLAY, "photos/p1.jpg", caption = "event: All clear"))))
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", File(repo.photosDir("v1"), "p1.jpg"))
            val queue = AiQueue(app, repo, settings)
            queue.enqueue("readings", "v1", "p1")
            assertEquals(1 to 0, queue.processAll())
            val v = repo.loadVisit("v1")
            val s = v.suggestions.single()
            assertEquals("readings" to "p1", s.kind to s.source)
            assertEquals("All clear", s.values["event"])
            assertEquals("high", s.confidence["event"])
            assertTrue(v.photos.single().aiReadAt.isNotBlank())
            assertTrue(queue.list().isEmpty())
        } finally {
            stub.stop(0)
        }
    }
}
