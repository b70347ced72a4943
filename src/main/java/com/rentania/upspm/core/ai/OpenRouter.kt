package com.rentania.upspm.core.ai

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Thin OpenRouter client (OpenAI-compatible chat completions) using only JDK
 * `HttpURLConnection`. Blocking — call from a background thread.
 *
 * Default models: [VISION_MODEL] for vision, [TEXT_MODEL] for text.
 */
class OpenRouter(
    private val apiKey: String,
    private val endpoint: String = "https://openrouter.ai/api/v1/chat/completions",
    private val timeoutMs: Int = 90_000,
) {
    companion object {
        const val VISION_MODEL = "google/gemini-3.8-flash"
        const val TEXT_MODEL = "anthropic/claude-sonnet-5"

        /** Previous model pins. */
        const val OLD_VISION_MODEL = "deepseek/deepseek-v4-flash-vision-exp"
        const val OLD_TEXT_MODEL = "deepseek/deepseek-v4-flash"

        /** Lenient: ignore unknown keys in responses. */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Pull the assistant message out of a chat-completion response. Throws
         * [NoTextException] when the response carries no answer text — never
         * returns a blank string, so the caller can decide recovery. Surfaces
         * `error` payloads from HTTP-200 bodies.
         */
        fun extractContent(body: String): String {
            val root = json.parseToJsonElement(body).jsonObject

            // An HTTP-200 body may still carry {"error":{...}} — surface the
            // upstream message.
            val err = root["error"]
            if (err != null) {
                // An `error` that is not an object is reported as its JSON text.
                val msg = (err as? JsonObject)?.get("message")?.jsonPrimitive?.content
                    ?: err.toString()
                throw IOException("OpenRouter error: $msg")
            }

            // Only the first choice is read; any others are ignored.
            val choice = root["choices"]?.jsonArray?.firstOrNull()?.jsonObject
                ?: throw IOException("OpenRouter: no choices in response")
            val message = choice["message"]?.jsonObject
                ?: throw IOException("OpenRouter: no message")

            // `content` is a plain string normally; some reasoning models emit
            // a multimodal parts array. Handle both; treat JSON null as absent.
            val content = when (val c = message["content"]) {
                null -> ""
                is JsonPrimitive -> if (c is JsonNull) "" else c.content
                is JsonArray -> c.mapNotNull { (it as? JsonObject)?.get("text")?.jsonPrimitive?.content }
                    .joinToString("")
                else -> ""
            }
            // Whitespace-only content counts as no answer, so a blank string is never returned.
            if (content.isBlank()) {
                val finish = choice["finish_reason"]?.jsonPrimitive?.content ?: "?"
                // Refusals and blank answers get distinct messages.
                val refusal = message["refusal"]?.jsonPrimitive?.content
                    ?.takeIf { it.isNotBlank() && it != "null" }
                throw NoTextException(finish, refusal)
            }
            return content
        }

        /**
         * Models often wrap JSON in a markdown fence despite instructions:
         * ` ```json { … } ``` `. Strip it before parsing.
         */
        fun unfence(s: String): String {
            val t = s.trim()
            // Anchored at both ends, so the fence must wrap the whole trimmed string. Any text
            // outside it means no match, and the trimmed input comes back unchanged.
            val m = Regex("^```(?:json)?\\s*(.*?)\\s*```$", RegexOption.DOT_MATCHES_ALL)
                .find(t)
            return m?.groupValues?.get(1) ?: t
        }
    }

    /**
     * imageMime is used only when imageJpeg is non-null.
     */
    class Message(val role: String, val text: String, val imageJpeg: ByteArray? = null, val imageMime: String = "image/jpeg")

    class NoTextException(val finishReason: String, val refusal: String?) :
        IOException(
            if (refusal != null) "OpenRouter: the model refused ($refusal)."
            else "OpenRouter returned no answer text (finish_reason=$finishReason): the model " +
                "spent its token budget on reasoning."
        ) {
        /**
         * Only a "length" finish leads chat() to retry with a larger budget.
         */
        val hitLength: Boolean get() = finishReason == "length"
    }

    /**
     * @param reasoning whether this call needs thinking ON. When OFF, the request
     *   explicitly sends `reasoning.enabled=false` (except to Google models).
     *
     * [Message.imageJpeg]/[Message.imageMime] let one user turn carry text and an
     * image together; the text part is sent ahead of the image part.
     */
    fun chat(
        model: String,
        messages: List<Message>,
        maxTokens: Int = 2000,
        temperature: Double = 0.1,
        reasoning: Boolean = false,
    ): String {
        fun build(tokens: Int, reason: Boolean): JsonObject = buildJsonObject {
            put("model", model)
            put("max_tokens", tokens)
            put("temperature", temperature)
            // Thinking is switched off explicitly unless requested; Google
            // models are not sent `reasoning.enabled=false`.
            if (!reason && !model.startsWith("google/")) {
                put("reasoning", buildJsonObject { put("enabled", false) })
            }
            put("messages", buildJsonArray {
                for (m in messages) {
                    addJsonObject {
                        put("role", m.role)
                        val img = m.imageJpeg
                        if (img == null) {
                            put("content", m.text)
                        } else {
                            put("content", buildJsonArray {
                                // The text part always comes before the image part.
                                addJsonObject { put("type", "text"); put("text", m.text) }
                                addJsonObject {
                                    put("type", "image_url")
                                    put("image_url", buildJsonObject {
                                        put("url", "data:${m.imageMime};base64," +
                                            Base64.getEncoder().encodeToString(img))
                                    })
                                }
                            })
                        }
                    }
                }
            })
        }

        return try {
            extractContent(post(build(maxTokens, reasoning).toString()))
        } catch (e: NoTextException) {
            // Thinking burned the whole budget before any text. Retry once with a
            // larger ceiling, but ONLY if the budget was actually the cause
            // (LENGTH) — a refusal or an empty stop won't be fixed by thinking
            // more. `reasoning` stays as the caller asked: more tokens, not more
            // thinking.
            if (!e.hitLength) throw e
            // Retries once, with a tripled budget capped at 24000 (2000 becomes 6000; 10000
            // becomes 24000). An exception from this retry is not caught by the IOException
            // handler below, so it reaches the caller.
            extractContent(post(build(minOf(maxTokens * 3, 24000), reasoning).toString()))
        } catch (e: IOException) {
            // Some models reject `reasoning.enabled=false` (HTTP 400). Retry once
            // with a larger budget and without the reasoning field.
            if (!reasoning && e.message?.contains("reasoning", true) == true &&
                e.message?.contains("400") == true) {
                // Passing true as `reason` drops the `reasoning` field from the body. The budget
                // doubles, capped at 24000. The match depends on post() putting "HTTP 400" and the
                // upstream message into the exception text.
                extractContent(post(build(minOf(maxTokens * 2, 24000), true).toString()))
            } else {
                throw e
            }
        }
    }

    /** One POST with a given body; returns the raw response body string. */
    private fun post(body: String): String {
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // The connect timeout is fixed, while the read timeout follows timeoutMs.
            connectTimeout = 15_000
            readTimeout = timeoutMs
            doOutput = true
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Content-Type", "application/json")
            // Identifying referer / title for attribution.
            setRequestProperty("HTTP-Referer", "https://upspm.example")
            setRequestProperty("X-Title", "Example UPS PM")
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

        // Reading the status code waits for the server's reply to the body written above.
        val code = conn.responseCode
        // Error responses usually arrive on errorStream, which can be null, so inputStream is used
        // instead.
        val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        if (code !in 200..299) {
            // OpenRouter error bodies are {"error":{"message":"…"}}; surface it.
            val msg = runCatching {
                json.parseToJsonElement(text).jsonObject["error"]
                    ?.jsonObject?.get("message")?.jsonPrimitive?.content
            }.getOrNull()
            // When the body has no readable error message, only its first 200 characters go into
            // the exception.
            throw IOException("OpenRouter HTTP $code: ${msg ?: text.take(200)}")
        }
        return text
    }
}
