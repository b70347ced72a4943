package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A PM visit for one UPS unit. */
@Serializable
data class Visit(
    val id: String,
    val unitId: String,
    val jobNumber: String = "",
    val contractNumber: String = "",
    val jobSummary: String = "Preventative Maintenance",
    val startedAt: String = "",
    val finishedAt: String = "",
    val engineers: List<String> = emptyList(),
    val manager: String = "",
    val site: Site = Site(),
    val unit: UpsUnit,
    val previousActionRequired: String = "",
    val serviceNotes: ServiceNotes = ServiceNotes(),
    val customerRecommendations: String = "No Recommendations",
    val actionRequired: String = "No Action Required",
    val estimatedRuntime: String = "",
    val headerFlags: Map<String, String> = emptyMap(),
    val parameters: Map<String, String> = emptyMap(),
    val parameterLabels: Map<String, String> = emptyMap(),
    val legacyParameterTableXml: String = "",
    val parameterTablesXml: List<String> = emptyList(),
    val notesAuto: Boolean = false,
    val completed: Boolean = false,
    val aiInstructions: String = "", // engineer's notes guiding the AI writer
    val generexPulledAt: String = "",
    val checklist: List<ChecklistEntry> = emptyList(),
    val stringTests: List<StringTest> = emptyList(),
    val batteryTest: BatteryTestRecord = BatteryTestRecord(),
    val ibexImageFiles: List<String> = emptyList(),
    val photos: List<Photo> = emptyList(),
    val findings: List<Finding> = emptyList(),
    val decibelLevel: String = "",
    val roomTemperatureC: Double? = null,
    val memo: String = "", // free-text memo
    val signature: Signature = Signature(),
    val carriedOverFromVisitId: String = "", // visit this one was carried over from
    val carriedOverFromDate: String = "",
    val suggestions: List<Suggestion> = emptyList(),
)
