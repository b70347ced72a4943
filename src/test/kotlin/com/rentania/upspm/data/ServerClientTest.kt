package com.rentania.upspm.data

import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.ReportServer

/** ServerClient against the report server stand-in on 127.0.0.1. */
class ServerClientTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun readsAndWritesTheServerWithItsTokenAndThrowsTheServersMessage() {
        val data = tmp.newFolder()
        val visit = Visit(id = "v1", unitId = "u1", unit = UpsUnit("u1", nickname = "UPS-1"), startedAt = "2025-01-01T09:00:00")
        File(data, "visits/v1").mkdirs()
        File(data, "visits/v1/visit.json").writeText(VisitJson.encode(visit))
        val server = ReportServer.start(0, "tok", data, "sk-or-1", null, null)
        try {
            val url = "http://127.0.0.1:${server.address.port}/"
            val c = ServerClient(url, "tok")
            assertEquals("sk-or-1", c.meta().openRouterKey)
            assertEquals(listOf("u1"), c.units().map { it.id })
            assertEquals("UPS-1", c.unit("u1").unit.nickname)
            assertEquals(listOf("v1"), c.visitsToSync("u1").map { it.id })
            c.putVisit(visit.copy(jobNumber = "J9", photos = listOf(Photo("p1", PhotoKind.DISPLAY, "photos/p1.jpg"))))
            assertEquals(emptyList<Photo>(), c.visit("v1").photos)
            c.uploadPhoto("v1", tmp.newFile("p1.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }, "DISPLAY", "front panel")
            val back = c.visit("v1")
            assertEquals("J9", back.jobNumber)
            assertEquals(listOf("photos/p1.jpg"), back.photos.map { it.file })
            assertEquals("Server HTTP 401: unauthorized", assertThrows(IOException::class.java) { ServerClient(url, "bad").units() }.message)
            assertThrows(IOException::class.java) { c.visit("v2") }
        } finally {
            server.stop(0)
        }
    }
}
