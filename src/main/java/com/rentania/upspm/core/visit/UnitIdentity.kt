package com.rentania.upspm.core.visit

/** Finds the stored unit a captured visit belongs to. */
object UnitIdentity {
    /** Serial when the visit carries one, else the same customer and nickname; both normalized. */
    fun matchExisting(v: Visit, units: List<UnitSnapshot>): UnitSnapshot? {
        if (v.unit.serialNumber.isNotBlank()) {
            return units.firstOrNull { norm(it.unit.serialNumber) == norm(v.unit.serialNumber) }
        }
        return units.firstOrNull {
            norm(it.site.customerName) == norm(v.site.customerName) && norm(it.unit.nickname) == norm(v.unit.nickname)
        }
    }

    private fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9]"), "")
}
