package com.rentania.upspm.core.ai

import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The AI narrative transform. The model receives the visit's facts and the data
 * draft and returns JSON with the narrative sections. Every number the model
 * mentions must appear in the facts, otherwise the draft is kept and the
 * rejection is recorded.
 */
object NotesPolisher {

    /**
     * The prompt tells the model the report prints these two texts when the customer sections are
     * empty.
     */
    const val NO_ACTION = "No Action Required"
    const val NO_RECOMMENDATIONS = "No Recommendations"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Builds the prompt asking the model for polished sections. [styleExample] is
     * a previous report, used purely as a voice and length reference.
     */
    fun prompt(visit: Visit, draft: Narrative.Draft, styleExample: ServiceNotes?): String {
        // A previous report with a blank inspection adds no style block.
        val style = styleExample?.takeIf { it.inspection.isNotBlank() }?.let { old ->
            "\nHouse style example from a previous report (match this tone and length; do not copy its facts):\n" +
                "Inspection: ${old.inspection}\n" +
                "Measurements and adjustments: ${old.measurements}\n" +
                "Batteries: ${old.batteries}\n"
        } ?: ""
        // A null kva leaves the prompt reading ", kVA".
        val unit = visit.unit
        return """
You write the narrative sections of a UPS preventive maintenance service report for Tech Connect, a critical power service company. Plain, professional, factual, past tense, no marketing language.
Unit: ${unit.make} ${unit.series} ${unit.model}, ${unit.kva ?: ""} kVA. Batteries: ${unit.battery.model}, ${unit.battery.totalQuantity} total.

Facts established during this visit (the only source of numbers you may use):
${draft.facts.joinToString("\n") { "- $it" }}

Data-driven draft to rewrite:
Inspection: ${draft.inspection}
Measurements and adjustments: ${draft.measurements}
Batteries: ${draft.batteries}${if (draft.outlook.isNotBlank()) "\nBattery outlook: ${draft.outlook}" else ""}
$style${instructions(visit)}
Rules: keep every fact, add none, do not invent readings or recommendations. At most 4 sentences per section. When more than three jars share a finding, summarize them ("all eight jars", "jars 2 through 8 rose between 526% and 676%") instead of listing each. Keep any recommendation sentence from the draft, worded as a recommendation to the customer. Do not write status words like REPLACE in capitals; say "above the replacement level".
The battery outlook is a replacement forecast computed from the impedance history and age: reword it into the same voice, keep every date, quarter, percentage and mΩ value exactly, and do not add or drop a clock. Leave it out of the reply if none was given.
Customer recommendations and Action required: the report normally prints "No Recommendations" and "No Action Required". Fill "actionRequired" ONLY when the facts show something that must be done now (batteries above the replacement level, a failed load test, a finding marked immediate) and "recommendations" only when the facts support advice for the customer (batteries above the warning level to monitor, a next-visit finding, an active alarm to investigate, or the Action Required work itself). Reword the drafts below when given; when a draft is empty, reply with an empty string for it, never invent one.
Draft recommendations: ${draft.recommendations.ifBlank { "(none)" }}
Draft action required: ${draft.actionRequired.ifBlank { "(none)" }}
Reply with JSON only: {"inspection":"...","measurements":"...","batteries":"...","outlook":"...","recommendations":"","actionRequired":""}
""".trim()
    }

    /**
     * Whitespace-only instructions add nothing to the prompt.
     */
    private fun instructions(visit: Visit): String =
        visit.aiInstructions.trim().takeIf { it.isNotBlank() }?.let {
            "\nInstructions from the technician for this report (follow them; they outrank the style example but cannot add readings or numbers that are not in the facts):\n$it\n"
        } ?: ""

    /** Parse the reply and accept it only if it stays inside the facts. */
    fun parseAndValidate(
        raw: String,
        draft: Narrative.Draft,
        extraAllowedText: String = "",
    ): Result {
        // This covers both unparseable text and valid JSON whose top level is not an object.
        // Either way the draft is used unchanged.
        val obj = runCatching {
            json.parseToJsonElement(OpenRouter.unfence(raw)).jsonObject
        }.getOrNull() ?: return Result(
            fallback(draft),
            usedModel = false,
            rejectedReason = "model reply was not JSON",
            recommendations = draft.recommendations,
            actionRequired = draft.actionRequired,
        )
        // A missing key, a null or a section that is not a string yields "", which the checks
        // below treat as absent.
        fun text(key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        val polished = ServiceNotes(
            inspection = text("inspection"),
            measurements = text("measurements"),
            batteries = text("batteries"),
            checklist = draft.checklist, // the AI never writes the checklist
            outlook = text("outlook").ifBlank { draft.outlook },
        )
        // The two customer sections are recommend only: when the draft is empty the
        // section stays empty, and when the reply is empty the draft stays. A
        // non-empty reply replaces a non-empty draft, trust-rail gated below.
        val keepDraftIfEmpty = { recommended: String, drafted: String ->
            if (drafted.isBlank()) "" else recommended.ifBlank { drafted }
        }
        // For example, a reply of "" with draft "Monitor jar 3" keeps the draft, and a reply of
        // "Replace jar 3" with an empty draft gives "".
        val aiRecommendations =
            keepDraftIfEmpty(text("recommendations"), draft.recommendations)
        val aiActionRequired =
            keepDraftIfEmpty(text("actionRequired"), draft.actionRequired)

        // Only inspection and batteries are required. A blank measurements section is accepted as
        // blank, and a blank outlook already took the draft's.
        if (polished.inspection.isBlank() || polished.batteries.isBlank()) {
            return Result(
                fallback(draft),
                usedModel = false,
                rejectedReason = "model reply missing sections",
                recommendations = draft.recommendations,
                actionRequired = draft.actionRequired,
            )
        }
        // Trust rail: every number in the polished text must already exist in the
        // facts, the draft or the extra allowed text.
        val allowed = (draft.facts.joinToString(" ") + " " +
            draft.inspection + " " + draft.measurements + " " +
            draft.batteries + " " + draft.outlook + " " +
            draft.recommendations + " " + draft.actionRequired +
            " " + extraAllowedText)
            .let { numberRegex.findAll(it).map { m -> m.value }.toSet() }
        // Numbers are compared as plain strings, not values, and anywhere in the text, not per
        // section. "3.0" does not match an allowed "3". A digit the draft never wrote, such as "8"
        // for "eight jars", causes a rejection. "1,200" splits into "1" and "200". Spelled-out
        // numbers are never checked.
        val produced = numberRegex
            .findAll(
                polished.inspection + " " + polished.measurements + " " +
                    polished.batteries + " " + polished.outlook + " " +
                    aiRecommendations + " " + aiActionRequired
            )
            .map { it.value }.toSet()
        // This is set difference, so a reply reusing allowed numbers in a different context still
        // passes.
        val invented = produced - allowed
        if (invented.isNotEmpty()) {
            return Result(
                fallback(draft),
                usedModel = false,
                rejectedReason = "reply contained numbers not in the facts: ${invented.joinToString()}",
                recommendations = draft.recommendations,
                actionRequired = draft.actionRequired,
            )
        }
        // Outlook here may be the draft's own text when the reply left it blank.
        return Result(
            polished,
            usedModel = true,
            recommendations = aiRecommendations,
            actionRequired = aiActionRequired,
        )
    }

    /** The ungarnished data-only draft, the safe fallback. */
    fun fallback(draft: Narrative.Draft): ServiceNotes = ServiceNotes(
        inspection = draft.inspection,
        measurements = draft.measurements,
        batteries = draft.batteries,
        checklist = draft.checklist,
        outlook = draft.outlook,
    )

    /** End to end: chat, parse, validate. */
    fun polish(
        client: OpenRouter,
        visit: Visit,
        draft: Narrative.Draft,
        styleExample: ServiceNotes?,
        model: String = OpenRouter.TEXT_MODEL,
    ): Result {
        // A reply cut off at the token limit will not parse and falls back to the draft.
        val raw = client.chat(
            model = model,
            messages = listOf(OpenRouter.Message("user", prompt(visit, draft, styleExample))),
            maxTokens = 1200,
            temperature = 0.3,
        )
        // The technician's instructions join the allowed text, so numbers typed there pass the
        // trust rail even when absent from the facts.
        return parseAndValidate(raw, draft, extraAllowedText = visit.aiInstructions)
    }

    /**
     * When usedModel is false, notes equal fallback(draft) and both customer sections are the
     * draft's.
     */
    data class Result(
        val notes: ServiceNotes,
        val usedModel: Boolean,
        val rejectedReason: String? = null,
        /**
         * The customer recommendations section. The AI may only reword what the
         * drafter produced; it can never clear it. When the reply replaces it,
         * the trust rails already passed every number in it.
         */
        val recommendations: String = "",
        /**
         * Blocking actions the customer must approve now.
         * Same rule as [recommendations]: empty in means empty out.
         */
        val actionRequired: String = "",
    )

    /** Every numeric token (including decimals) in a piece of text. */
    private val numberRegex = Regex("""\d+(?:\.\d+)?""")
}
