/*
 * Runs DisplayReader.parse on sample model replies and checks what survives for a given layout id.
 * The cases cover reading ids and values, the battery test record, jar rows and event lines pulled
 * from the same reply, plus the error raised when the reply is not a JSON object.
 */
package com.rentania.upspm.core.ai

import com.rentania.upspm.core.visit.BatteryTestRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplayReaderTest {
    /**
     * The first reply is wrapped in a json code fence and still parses.
     */
    @Test fun readingsFilteredToTheLayout() {
        val raw = """```json
            {"readings":[{"id":"Input_Volts","value":" 486V ","confidence":"high","label":"Input"},
              {"id":"output_kw","value":"  "},{"id":"m505","value":"157 Min"},{"id":"made_up","value":"1"}],
             "notes":"glare"}
            ```"""
        // Under toshiba-g9000 only the input reading is kept: output_kw has a blank value, and
        // both m505 and made_up are dropped.
        val r = DisplayReader.parse(raw, "toshiba-g9000")
        // The id comes back lowercased as "input_volts" and the value is trimmed from " 486V " to
        // "486V"; the given confidence and label are kept.
        assertEquals(listOf(DisplayReader.Reading("input_volts", "486V", "high", "Input")), r.readings)
        assertEquals("glare", r.notes)
        // A menu-coded layout also takes item numbers it does not list.
        val m = DisplayReader.parse("""{"readings":[{"id":"M999","value":"7"},{"id":"m12","value":"1"}]}""", "toshiba-4400")
        // M999 is kept as "m999" with the default confidence "medium", while m12 from the same
        // reply is not kept.
        assertEquals(listOf(DisplayReader.Reading("m999", "7", "medium")), m.readings)
    }

    @Test fun batteryLogAndEvents() {
        val raw = """{"readings":[{"id":"event","value":"Two input faults.","label":"x"}],
            "batteryTest":{"method":"Discharge","minutes":"15 min","loadPercent":40,"startVolts":"545V","endVolts":null,"result":"PASS","notes":"ok"},
            "jars":[{"string":"","jar":2.9,"impedanceMilliOhm":"2.31","voltage":13.4},{"jar":3},{"string":"B","voltage":13}],
            "events":[{"when":"04/30/26 21:08","text":"ASYNCHRONOUS"},{"when":"x","text":""},"junk"]}"""
        // toshiba-4400 has no "event" field: the summary is still kept from the raw reply.
        val r = DisplayReader.parse(raw, "toshiba-4400")
        // Method "Discharge" becomes "other", "15 min" becomes 15.0, the number 40 becomes 40.0,
        // "545V" becomes 545.0, a null endVolts stays null, and "PASS" is lowercased.
        assertEquals(BatteryTestRecord("other", 15.0, 40.0, 545.0, null, "pass", "ok"), r.batteryTest)
        // Only the first jar entry survives: its blank string name becomes "A", jar 2.9 becomes 2,
        // and the impedance text "2.31" becomes a number. The other two entries are dropped.
        assertEquals(listOf(DisplayReader.JarRead("A", 2, 2.31, 13.4)), r.jars)
        // Each kept event is its when and text joined by two spaces; the entry with blank text and
        // the bare string "junk" are dropped.
        assertEquals(listOf("04/30/26 21:08  ASYNCHRONOUS"), r.events)
        // The given label "x" is replaced by "Event log", and the missing confidence becomes
        // "medium".
        assertEquals(listOf(DisplayReader.Reading("event", "Two input faults.", "medium", "Event log")), r.readings)
        // A blank method gives no battery test even though a result is present, and the reply
        // still counts as empty although it carries notes.
        val none = DisplayReader.parse("""{"readings":[],"batteryTest":{"method":" ","result":"fail"},"notes":"blurred"}""", "generic")
        assertEquals(null, none.batteryTest)
        assertTrue(none.isEmpty)
    }

    @Test fun rejectsRepliesThatAreNotAnObject() {
        // Both plain prose and a JSON array fail with IllegalArgumentException, and the message
        // embeds the raw reply unchanged.
        for (raw in listOf("Sorry, I cannot read this photo.", "[1,2]")) {
            val e = runCatching { DisplayReader.parse(raw, "generic") }.exceptionOrNull()
            assertTrue(e is IllegalArgumentException && e.message == "Model did not return JSON: $raw")
        }
    }
}
