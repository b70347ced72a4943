/*
 * Converts visits to and from pretty-printed JSON through one shared configuration, and builds a
 * report's base filename from customer, unit, job and contract.
 */
package com.rentania.upspm.core.visit

import kotlinx.serialization.json.Json

object VisitJson {
    val format: Json = Json {
        prettyPrint = true
        // JSON keys that Visit does not declare are skipped instead of failing decode.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(visit: Visit): String = format.encodeToString(Visit.serializer(), visit)

    fun decode(text: String): Visit = format.decodeFromString(Visit.serializer(), text)

    /** Base filename (no extension): "<Customer>-<Unit> - <Job#>-<Contract#>". */
    fun reportBaseName(visit: Visit): String {
        // Path and wildcard characters in names become spaces; job and contract numbers go in
        // unchanged.
        val reserved = Regex("[\\\\/:*?\"<>|]")
        val cust = visit.site.customerName.replace(reserved, " ").trim()
        val unit = visit.unit.nickname.ifBlank { visit.unit.model }.replace(reserved, " ").trim()
        return "$cust-$unit - ${visit.jobNumber}-${visit.contractNumber}".trim()
    }
}
