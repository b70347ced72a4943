package com.rentania.upspm.data

import android.content.Context
import android.content.SharedPreferences

/** Per-device settings: AI access and models, report server, technician name. */
class AppSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var openRouterKey: String
        get() = prefs.getString("openrouter_key", "") ?: ""
        set(v) = prefs.edit().putString("openrouter_key", v.trim()).apply()

    var aiEnabled: Boolean
        get() = prefs.getBoolean("ai_enabled", true)
        set(v) = prefs.edit().putBoolean("ai_enabled", v).apply()

    // A stored model id that is no longer used reads back as the default.
    var textModel: String
        get() = (prefs.getString("text_model", "anthropic/claude-sonnet-5") ?: "anthropic/claude-sonnet-5")
            .let { if (it == "deepseek/deepseek-v4-flash") "anthropic/claude-sonnet-5" else it }
        set(v) = prefs.edit().putString("text_model", v.trim().ifBlank { "anthropic/claude-sonnet-5" }).apply()

    var visionModel: String
        get() = (prefs.getString("vision_model", "google/gemini-3.8-flash") ?: "google/gemini-3.8-flash")
            .let { if (it == "deepseek/deepseek-v4-flash-vision-exp") "google/gemini-3.8-flash" else it }
        set(v) = prefs.edit().putString("vision_model", v.trim().ifBlank { "google/gemini-3.8-flash" }).apply()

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

    var updateVersionUrl: String
        get() = prefs.getString("update_version_url", "https://updates.example/app/version.json") ?: ""
        set(v) = prefs.edit().putString("update_version_url", v.trim()).apply()

    var technicianName: String
        get() = prefs.getString("tech_name", "") ?: ""
        set(v) = prefs.edit().putString("tech_name", v.trim()).apply()

    val aiReady: Boolean get() = aiEnabled && openRouterKey.isNotBlank()
}
