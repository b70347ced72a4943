package com.rentania.upspm.data

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client of the report server: plain JSON over HTTP under `<baseUrl>/api`, every request with
 * `Authorization: Bearer <token>`. Blocking; call it on Dispatchers.IO. A non-2xx answer throws an
 * IOException carrying the server's message.
 */
class ServerClient(baseUrl: String, private val token: String) {

    @Serializable
    data class ServerMeta(val openRouterKey: String = "")

    @Serializable
    data class UnitSummary(val id: String, val label: String = "")

    @Serializable
    data class VisitSummary(val id: String, val startedAt: String = "")

    private val base = baseUrl.trimEnd('/')
    private val json = Json { ignoreUnknownKeys = true }

    fun meta(): ServerMeta = json.decodeFromString(ServerMeta.serializer(), request("GET", "/api/meta"))

    fun units(): List<UnitSummary> =
        json.decodeFromString(ListSerializer(UnitSummary.serializer()), request("GET", "/api/units"))

    fun unit(id: String): UnitRecord =
        json.decodeFromString(UnitRecord.serializer(), request("GET", "/api/units/${enc(id)}"))

    fun visitsToSync(unitId: String): List<VisitSummary> =
        json.decodeFromString(ListSerializer(VisitSummary.serializer()), request("GET", "/api/units/${enc(unitId)}/visits"))

    fun visit(id: String): Visit = VisitJson.decode(request("GET", "/api/visits/${enc(id)}"))

    fun putVisit(v: Visit) {
        request("PUT", "/api/visits/${enc(v.id)}", VisitJson.encode(v).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
    }

    fun uploadPhoto(visitId: String, file: File, kind: String, caption: String) {
        request("PUT", "/api/visits/${enc(visitId)}/photos/${enc(file.name)}?kind=${enc(kind)}&caption=${enc(caption)}",
            file.readBytes(), "image/jpeg")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun request(method: String, path: String, body: ByteArray? = null, type: String? = null): String {
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", type)
                setFixedLengthStreamingMode(body.size)
            }
        }
        try {
            if (body != null) conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                // The server's message: {"error":"…"} or {"message":"…"}, else the start of the body.
                val msg = runCatching {
                    json.parseToJsonElement(text).jsonObject.let { it["error"] ?: it["message"] }?.jsonPrimitive?.content
                }.getOrNull()
                throw IOException("Server HTTP $code: ${msg ?: text.take(200).ifBlank { conn.responseMessage ?: "" }}")
            }
            return text
        } finally {
            conn.disconnect()
        }
    }
}
