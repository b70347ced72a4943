/*
 * Checks NotesPolisher.parseAndValidate, which takes a model's JSON reply for a Narrative.Draft
 * and returns either ServiceNotes marked as from the model or the draft's fallback with a
 * rejection reason. The cases cover which sections come from the reply and which from the draft,
 * how non-string sections are handled, and the number check against the draft's facts.
 */
package com.rentania.upspm.core.ai

import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.ServiceNotes
import org.junit.Assert.assertEquals
import org.junit.Test

class NotesPolisherTest {
    /**
     * The draft supplies the facts list, and its checklist and outlook appear unchanged in the
     * accepted results below.
     */
    private val draft = Narrative.Draft(
        inspection = "Inspected.", measurements = "Load 40%.", batteries = "All 32 batteries tested.",
        checklist = "No items.", facts = listOf("String A: 32 jars, impedance 2.100 to 2.500 mOhm"),
        outlook = "Plan for replacement by Q3 2031.", recommendations = "Monitor jar 7.",
    )
    /**
     * The expected fallback: the draft's notes, usedModel false and the draft's recommendations,
     * with each rejection test adding only its reason.
     */
    private val fallback = NotesPolisher.Result(NotesPolisher.fallback(draft), false, recommendations = "Monitor jar 7.")

    /**
     * Every number in the reply, 32, 2.100 and 2.500, appears in the draft's facts.
     */
    @Test fun acceptedWhenEveryNumberIsInTheFacts() {
        val r = NotesPolisher.parseAndValidate("""```
            {"inspection":"The unit was inspected.","measurements":"","batteries":"All 32 jars read 2.100 to 2.500 mOhm.",
             "outlook":"","recommendations":"","actionRequired":"Replace jar 7."}
            ```""", draft)
        // The blank measurements from the reply stays blank. Checklist and outlook come from the
        // draft, the blank recommendations is replaced by the draft's, and the reply's
        // actionRequired is not carried into this result.
        assertEquals(NotesPolisher.Result(
            ServiceNotes("The unit was inspected.", "", "All 32 jars read 2.100 to 2.500 mOhm.", "No items.", "Plan for replacement by Q3 2031."),
            usedModel = true, recommendations = "Monitor jar 7.", actionRequired = ""), r)
        // The technician's own numbers are allowed too.
        val rec = NotesPolisher.parseAndValidate(
            """{"inspection":"a","batteries":"b","recommendations":"Check fan 12 at the next visit."}""", draft, "fan 12")
        assertEquals(true to "Check fan 12 at the next visit.", rec.usedModel to rec.recommendations)
        // A section given as an array, an object or null counts as absent.
        val odd = NotesPolisher.parseAndValidate(
            """{"inspection":"a","batteries":"b","measurements":["x"],"outlook":null,"recommendations":{}}""", draft)
        // The array measurements comes out as "", and the null outlook and the object
        // recommendations are replaced by the draft's values.
        assertEquals(NotesPolisher.Result(ServiceNotes("a", "", "b", "No items.", "Plan for replacement by Q3 2031."),
            usedModel = true, recommendations = "Monitor jar 7.", actionRequired = ""), odd)
    }

    /**
     * Each rejection returns the full fallback, differing only in rejectedReason.
     */
    @Test fun rejectionsKeepTheDraft() {
        assertEquals(fallback.copy(rejectedReason = "model reply was not JSON"), NotesPolisher.parseAndValidate("no", draft))
        // A batteries section holding only a space counts as missing.
        assertEquals(fallback.copy(rejectedReason = "model reply missing sections"),
            NotesPolisher.parseAndValidate("""{"inspection":"ok","batteries":" "}""", draft))
        // "2.10" is flagged even though the facts contain 2.100, so numbers are matched by their
        // written form; offenders are listed in reply order. "Q3 2031" is not flagged, and those
        // numbers appear in the draft's outlook.
        assertEquals(fallback.copy(rejectedReason = "reply contained numbers not in the facts: 8, 2.10"),
            NotesPolisher.parseAndValidate("""{"inspection":"8 fans","batteries":"2.10 mOhm","outlook":"Q3 2031"}""", draft))
    }
}
