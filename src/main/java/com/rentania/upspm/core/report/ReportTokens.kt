package com.rentania.upspm.core.report

import com.rentania.upspm.core.ai.NotesPolisher
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The value of every template {{token}} for one visit, unescaped (the
 * generator escapes them). Keys are `visit.`, `site.`, `unit.`, `batt.`,
 * `net.`, `flags.`, `notes.` and `p.` names; the header labels beside them
 * are what the importer reads back.
 */
object ReportTokens {

    fun from(visit: Visit): Map<String, String> {
        val unit = visit.unit
        val site = visit.site
        val batt = unit.battery
        val out = LinkedHashMap<String, String>()
        out["visit.date"] = formatDate(visit.startedAt)
        out["visit.reference"] = VisitJson.reportBaseName(visit)
        out["visit.job_number"] = visit.jobNumber
        out["visit.contract"] = visit.contractNumber
        out["visit.job_summary"] = visit.jobSummary
        for (i in 0..2) out["visit.engineer${i + 1}"] = visit.engineers.getOrElse(i) { "" }
        out["visit.manager"] = visit.manager
        out["visit.previous_action"] = visit.previousActionRequired
        out["visit.recommendations"] = visit.customerRecommendations.ifBlank { NotesPolisher.NO_RECOMMENDATIONS }
        out["visit.action_required"] = visit.actionRequired.ifBlank { NotesPolisher.NO_ACTION }
        out["visit.runtime"] = visit.estimatedRuntime
        out["visit.memo"] = visit.memo
        out["visit.decibel"] = visit.decibelLevel

        out["site.customer"] = site.customerName
        out["site.address"] = site.address
        // "City, ST 12345", the second line of the Address cell.
        out["site.city_line"] = listOf(site.city, listOf(site.state, site.zip).filter { it.isNotBlank() }.joinToString(" "))
            .filter { it.isNotBlank() }.joinToString(", ")
        for (i in 0..1) {
            val c = site.contacts.getOrNull(i)
            out["site.contact${i + 1}"] = c?.name ?: ""
            out["site.phone${i + 1}"] = c?.phone ?: ""
            out["site.cell${i + 1}"] = c?.cell ?: ""
            out["site.email${i + 1}"] = c?.email ?: ""
        }

        out["unit.nickname"] = unit.nickname
        out["unit.make"] = unit.make
        out["unit.series"] = unit.series
        out["unit.model"] = unit.model
        out["unit.serial"] = unit.serialNumber
        out["unit.kva"] = unit.kva?.let(XlsxWriter::num) ?: ""
        out["unit.kw"] = unit.kw?.let(XlsxWriter::num) ?: ""
        out["unit.input"] = unit.inputVoltage
        out["unit.output"] = unit.outputVoltage
        out["unit.config"] = unit.configuration
        out["unit.mfg_date"] = unit.manufacturedOn
        out["unit.installed"] = unit.installedOn
        out["unit.location"] = unit.locationInSite
        out["unit.air_filters"] =
            if (unit.airFilterQuantity > 0) "(${unit.airFilterQuantity}) ${unit.airFilterSize}".trim() else unit.airFilterSize
        out["unit.notes"] = unit.notes

        out["batt.model"] = batt.model
        out["batt.total_qty"] = if (batt.totalQuantity > 0) batt.totalQuantity.toString() else ""
        out["batt.date"] = batt.dateCode
        out["batt.installed"] = batt.installedOn
        out["batt.connection"] = batt.connectionType

        for ((k, v) in unit.network) out["net.$k"] = v

        for (k in listOf("one_line", "bypass", "stickers", "breakers")) out["flags.$k"] = visit.headerFlags[k] ?: ""
        // Read by hand every visit; the report says N/A until it is set.
        out["flags.batt_monitor"] = visit.headerFlags["batt_monitor"].orEmpty().ifBlank { "N/A" }

        out["notes.inspection"] = visit.serviceNotes.inspection
        out["notes.measurements"] = visit.serviceNotes.measurements
        out["notes.batteries"] = visit.serviceNotes.batteries
        out["notes.checklist"] = visit.serviceNotes.checklist
        out["notes.outlook"] = visit.serviceNotes.outlook

        out["p.layout_title"] = ParameterLayouts.title(unit.parameterLayout)
        for ((k, v) in visit.parameters) out["p.$k"] = v
        return out
    }

    private val reportDate = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US)

    /**
     * The date of an ISO stamp ("2024-06-04", "2024-06-04T15:34[:00]" or an
     * instant ending in Z) as MM/dd/yyyy; blank or unreadable text comes back
     * unchanged.
     */
    fun formatDate(iso: String): String {
        if (iso.length < 10) return iso
        return runCatching { LocalDate.parse(iso.take(10)).format(reportDate) }.getOrElse { iso }
    }
}
