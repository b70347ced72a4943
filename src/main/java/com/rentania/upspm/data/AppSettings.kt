/*
 * Keeps per-device settings in a private SharedPreferences file named "settings". Each property
 * reads its key on every get, so a change is seen at once, and writes it with apply() on set. Most
 * setters trim the input. Two derived flags, serverReady and aiReady, combine stored values to
 * gate features; AiQueue.processAll does nothing when aiReady is false.
 */
package com.rentania.upspm.data

import android.content.Context
import android.content.SharedPreferences
import com.rentania.upspm.core.ai.OpenRouter

/** Per-device settings: AI access and models, report server, technician name. */
class AppSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Trimmed on save; the empty default keeps aiReady false until a key is entered.
     */
    var openRouterKey: String
        get() = prefs.getString("openrouter_key", "") ?: ""
        set(v) = prefs.edit().putString("openrouter_key", v.trim()).apply()

    /**
     * Defaults to true, so AI becomes ready as soon as a key is set.
     */
    var aiEnabled: Boolean
        get() = prefs.getBoolean("ai_enabled", true)
        set(v) = prefs.edit().putBoolean("ai_enabled", v).apply()

    // A stored model id that is no longer used reads back as the default.
    var textModel: String
        get() = (prefs.getString("text_model", OpenRouter.TEXT_MODEL) ?: OpenRouter.TEXT_MODEL)
            .let { if (it == OpenRouter.OLD_TEXT_MODEL) OpenRouter.TEXT_MODEL else it }
        set(v) = prefs.edit().putString("text_model", v.trim().ifBlank { OpenRouter.TEXT_MODEL }).apply()

    /**
     * Same rule as textModel: the old id reads back as VISION_MODEL, and blank input is stored as
     * the default.
     */
    var visionModel: String
        get() = (prefs.getString("vision_model", OpenRouter.VISION_MODEL) ?: OpenRouter.VISION_MODEL)
            .let { if (it == OpenRouter.OLD_VISION_MODEL) OpenRouter.VISION_MODEL else it }
        set(v) = prefs.edit().putString("vision_model", v.trim().ifBlank { OpenRouter.VISION_MODEL }).apply()

    // Report server endpoint and access token.
    var serverUrl: String
        get() = prefs.getString("server_url", "https://report-server.example") ?: ""
        set(v) = prefs.edit().putString("server_url", v.trim()).apply()

    var serverToken: String
        get() = prefs.getString("server_token", "") ?: ""
        set(v) = prefs.edit().putString("server_token", v.trim()).apply()

    val serverReady: Boolean get() = serverUrl.isNotBlank() && serverToken.isNotBlank()

    // OpenRouter chat endpoint and the update check's version URL (no screen sets them).
    var openRouterUrl: String
        get() = prefs.getString("openrouter_url", "https://openrouter.ai/api/v1/chat/completions") ?: ""
        set(v) = prefs.edit().putString("openrouter_url", v.trim()).apply()

    /**
     * A blank value is stored as "", and the getter then returns "" instead of the default URL,
     * because the key now exists.
     */
    var updateVersionUrl: String
        get() = prefs.getString("update_version_url", "https://updates.example/app/version.json") ?: ""
        set(v) = prefs.edit().putString("update_version_url", v.trim()).apply()

    var technicianName: String
        get() = prefs.getString("tech_name", "") ?: ""
        set(v) = prefs.edit().putString("tech_name", v.trim()).apply()

    /**
     * Both conditions must hold; for example, enabled with a blank key gives false.
     */
    val aiReady: Boolean get() = aiEnabled && openRouterKey.isNotBlank()
}
