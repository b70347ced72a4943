package com.rentania.upspm.core.ai

import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.visit.BatteryTestRecord
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the values off a photo of a UPS display, two kinds of them.
 *
 * The first kind is the front-panel display or meter, and it comes back as
 * readings keyed to [ParameterLayouts] field ids. Menu-coded layouts also accept a
 * three-digit item number (m501, m213, ...) as a field id of its own, and event log
 * screens come back as dated event lines plus a one-sentence "event" reading.
 *
 * The second kind is a battery log: a test summary, an event log of battery tests,
 * or a battery monitor's cell table. Those come back as a [BatteryTestRecord] and a
 * list of per-jar reads.
 */
object DisplayReader {

    data class Reading(val id: String, val value: String, val confidence: String,
                       val label: String = "")

    /**
     * One battery from a monitor screen: the string it belongs to (as labelled on the
     * screen, "A" when none is shown), its jar number, impedance (milliohm) and voltage.
     */
    data class JarRead(val string: String, val jar: Int,
                       val impedanceMilliOhm: Double?, val voltage: Double?)

    data class Result(
        val readings: List<Reading>,
        val notes: String,
        val raw: String,
        /** Set when the photo showed a battery log. */
        val batteryTest: BatteryTestRecord? = null,
        /** Per-jar impedance / voltage read from a battery monitor screen (empty otherwise). */
        val jars: List<JarRead> = emptyList(),
        /** Dated event log lines, newest first as on the screen (empty otherwise). */
        val events: List<String> = emptyList(),
    ) {
        /**
         * Notes are left out on purpose, so a reply carrying only notes still counts as empty.
         */
        val isEmpty: Boolean get() = readings.isEmpty() && batteryTest == null
            && jars.isEmpty() && events.isEmpty()
    }

    fun prompt(layoutKey: String): String {
        val fields = ParameterLayouts.fields(layoutKey).joinToString("\n") {
            // Digits in the hint become '#', so the model sees the shape of a value and not a
            // sample number to copy. For example "486V" becomes "###V".
            val fmt = if (it.hint.isNotBlank())
                ", format like \"" + it.hint.replace(Regex("[0-9]"), "#") + "\"" else ""
            "- ${it.id}: ${it.label} (${it.group})$fmt"
        }
        val menuHint = if (ParameterLayouts.isMenuCoded(layoutKey)) """
This display lists numbered menu items: each line is a three-digit item number, a label, and a value. Map item 501 to id m501, item 213 to id m213, and so on, and include the label you read in "label". Numbered items not in the list below are still wanted.""" else ""
        return """
You are reading a photo of a UPS (uninterruptible power supply) front-panel display or meter taken by a service technician. The photo may be rotated or at an angle; read it in whatever orientation the text is upright.
Extract every reading you can see and map each to a field id. Copy the value exactly as displayed, keeping units (e.g. "486V", "60.0 Hz", "14kW", "10%", "###  Vdc").$menuHint
Many of these are dot-matrix LCDs: the digit zero is drawn with a diagonal slash through it, and at photo resolution that slashed zero looks like an 8. A digit with a clear diagonal inside is 0, not 8. Look at each digit's dot pattern before deciding, and compare with other digits on the same screen.
Some layouts have one set of fields per module or unit (ids ending _m1, _m2, _m3, labels with #1, #2, #3): a parallel system of several UPS modules that share one report. Put readings on the module the photo shows, from the module number on the screen or from the technician's caption; if neither says which module, use the first module's ids and say so in "notes". Do not spread one screen's readings across modules.
Known field ids:
$fields

If the screen is an EVENT LOG or alarm history (lines of time, date and an event such as "UA801: I/P VOLT. OUT RNG.", "ASYNCHRONOUS", "ON BATTERY", "BATTERY TEST"), do not force those lines into the field ids. Instead fill "events" with one entry per line ({"when":"04/30/26 21:08","text":"UA801: I/P VOLT. OUT RNG."}, newest first as shown) and add one reading with id "event" whose value is a one-sentence summary for the report, in past tense, naming the kinds of event and the dates they occurred, e.g. "Input and bypass voltage out-of-range events on 04/16/26 and 04/30/26 with an asynchronous transfer on 04/30/26; no battery events." If the log shows only routine entries, say "Normal activity" and list them anyway.
The photo may instead (or also) be a battery log: a battery test summary, an event log of battery tests, or a battery monitor's table of cells. Then fill "batteryTest" with what the screen states: method "load" (transfer to battery under load), "runtime" (timed discharge), "monitor" (battery monitor readings) or "other"; minutes; loadPercent; startVolts and endVolts (the battery bus voltage at the start and end); result "pass" or "fail" if the screen says so; notes = the test date and anything else stated, in one sentence. If the screen lists individual batteries (cell / jar / block number with a resistance, impedance or voltage), fill "jars" with one entry per battery: "string" as labelled on the screen (or "A" if there is one), "jar" number, "impedanceMilliOhm" (convert µΩ or Ω to mΩ), "voltage". Leave batteryTest null and jars empty when the photo is not a battery log.

Reply with JSON only, no prose, in this shape:
{"readings":[{"id":"input_volts","value":"486V","confidence":"high","label":"Input Voltage"}],"events":[],"batteryTest":null,"jars":[],"notes":"anything unreadable or ambiguous"}
or, for an event log: {"readings":[{"id":"event","value":"Input and bypass voltage out-of-range events on 04/16/26 and 04/30/26; no battery events.","confidence":"high","label":"Event log"}],"events":[{"when":"04/30/26 21:08","text":"ASYNCHRONOUS"}],"batteryTest":null,"jars":[],"notes":"page 2 of 5"}
or, for a battery log: {"readings":[],"batteryTest":{"method":"load","minutes":15,"loadPercent":40,"startVolts":545,"endVolts":528,"result":"pass","notes":"Battery test logged 2026-09-08 09:14, passed"},"jars":[{"string":"A","jar":1,"impedanceMilliOhm":2.31,"voltage":13.42}],"notes":""}
Use confidence "high", "medium" or "low". Omit values you cannot read. Never guess a number.
""".trim()
    }

    fun parse(raw: String, layoutKey: String): Result {
        val ids = ParameterLayouts.fields(layoutKey).map { it.id }.toSet()
        // Menu-coded layouts also accept item numbers (m501) as field ids.
        val menuCoded = ParameterLayouts.isMenuCoded(layoutKey)
        val json = Json { ignoreUnknownKeys = true }
        val text = OpenRouter.unfence(raw)
        // A reply that is not valid JSON, or is JSON but not an object, becomes an
        // IllegalArgumentException quoting the first 200 characters.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }
            .getOrElse { throw IllegalArgumentException("Model did not return JSON: ${raw.take(200)}") }

        val readings = obj["readings"]?.jsonArrayOrEmpty()
            ?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Lowercased so that "M501" or "Input_Volts" still match the field ids and the
                // m### pattern below.
                val id = o["id"]?.jsonPrimitive?.content?.trim()?.lowercase() ?: return@mapNotNull null
                val value = o["value"]?.jsonPrimitive?.content?.trim() ?: return@mapNotNull null
                // Accept a menu-coded id ("m352") even though it isn't in [ids].
                val known = ids.contains(id) || (menuCoded && id.matches(Regex("^m\\d{3}\$")))
                // Unknown ids and blank values are dropped, so the caller only gets readings it
                // can place in the layout.
                if (!known || value.isBlank()) return@mapNotNull null
                Reading(id, value,
                    confidence = o["confidence"]?.jsonPrimitive?.content ?: "medium",
                    label = o["label"]?.jsonPrimitive?.content?.trim() ?: "")
            } ?: emptyList()

        val notes = str(obj["notes"])

        // A battery test summary, if the photo showed one.
        val batteryTest = (obj["batteryTest"] as? JsonObject)?.let { bt ->
            val method = str(bt["method"]).lowercase()
            // A record needs a method. Any method other than the three known ones is stored as
            // "other".
            if (method.isBlank()) null else BatteryTestRecord(
                method = if (method in setOf("load", "runtime", "monitor")) method else "other",
                durationMinutes = num(bt["minutes"]),
                loadPercent = num(bt["loadPercent"]),
                startVolts = num(bt["startVolts"]),
                endVolts = num(bt["endVolts"]),
                result = str(bt["result"]).lowercase().takeIf { it == "pass" || it == "fail" } ?: "",
                notes = str(bt["notes"]),
            )
        }
        // Per-jar impedance / voltage from a battery monitor screen.
        val jars = obj["jars"]?.jsonArrayOrEmpty()?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // An entry without a readable jar number is dropped. A fractional number is cut toward
            // zero, so 2.9 becomes jar 2.
            val jar = num(o["jar"])?.toInt() ?: return@mapNotNull null
            val imp = num(o["impedanceMilliOhm"]); val volt = num(o["voltage"])
            // Dropped when neither impedance nor voltage parsed, since such a row has nothing to
            // report.
            if (imp == null && volt == null) return@mapNotNull null
            // Falls back to "A", which matches what the prompt asks for when the screen names no
            // string.
            JarRead(str(o["string"]).ifBlank { "A" }, jar, imp, volt)
        } ?: emptyList()
        // Dated event log lines, rendered "08/30/26 14:47  OPERATIONAL MODE".
        val events = obj["events"]?.jsonArrayOrEmpty()?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val text = str(o["text"])
            if (text.isBlank()) null
            else listOf(str(o["when"]), text).filter(String::isNotBlank).joinToString("  ")
        } ?: emptyList()
        // Keep the event summary when events were read but the "event" reading was
        // dropped (e.g. the layout has no such field id): take it from the raw readings.
        val full = if (events.isNotEmpty() && readings.none { it.id == "event" }) {
            // Searches the raw reply, because the filtered list above has already dropped an
            // "event" id that is neither a field id nor menu-coded.
            val summary = obj["readings"]?.jsonArrayOrEmpty()?.mapNotNull { it as? JsonObject }
                ?.firstOrNull { str(it["id"]).lowercase() == "event" }
            // The label is always "Event log", whatever label the model gave. A missing confidence
            // becomes "medium".
            if (summary != null) readings + Reading("event", str(summary["value"]),
                str(summary["confidence"]).ifBlank { "medium" }, "Event log")
            else readings
        } else readings
        // The raw reply is kept with the result, alongside what was parsed from it.
        return Result(full, notes, raw, batteryTest, jars, events)
    }

    private fun num(e: JsonElement?): Double? {
        val s = (e as? JsonPrimitive)?.content?.trim() ?: return null
        // Every character but digits, dot and minus is stripped before parsing, so "545V" gives
        // 545.0 and "60.0 Hz" gives 60.0. Text with two dots left, such as "1.2.3", does not parse
        // and gives null.
        return s.replace(Regex("[^0-9.\\-]"), "").toDoubleOrNull()
    }
    private fun str(e: JsonElement?) =
        ((e as? JsonPrimitive)?.content?.trim()?.takeIf { it != "null" }) ?: ""
    /**
     * A missing, null or non-array value gives an empty list, so a malformed list never fails the
     * whole parse.
     */
    private fun JsonElement.jsonArrayOrEmpty() =
        (this as? JsonArray)?.toList() ?: emptyList()

    fun read(client: OpenRouter, layoutKey: String, imageJpeg: ByteArray,
             model: String = OpenRouter.VISION_MODEL, instructions: String = ""): Result {
        // The technician's own words, appended to the prompt when given.
        val notes = instructions.trim()
        // The technician's notes go after the full prompt, and only when they are not blank.
        val text = prompt(layoutKey) +
            if (notes.isBlank()) "" else "\n\nNotes from the technician about this visit or photo " +
                "(use them to interpret the display; still read only what is visible):\n$notes"
        // A single user message carries both the prompt and the photo.
        val raw = client.chat(model, listOf(OpenRouter.Message("user", text, imageJpeg)), maxTokens = 6000)
        return parse(raw, layoutKey)
    }
}
