/*
 * Holds the fixed, ordered list of checklist items and two ways to use it: a lookup by id, and a
 * fresh list of blank entries for a new visit. Each item carries an id, its text, a column number
 * and the quick-pick answers offered for it. Both the lookup map and the blank entries are built
 * from the same list, so adding, removing or reordering an item changes both. blankEntries returns
 * one entry per item, in list order, with an empty comment and not flagged.
 */
package com.rentania.upspm.core.visit

/** The 40-item UPS preventative maintenance checklist. */
object Checklist {
    /**
     * List order is the order items appear and the order of blank entries: the 22 column 1 items
     * come first, then the 18 column 2 items. Items given no quick-pick list, such as
     * dc_capacitors, get the default "Good" and "N/A". Each id must be unique and must not change,
     * since entries find their item through it.
     */
    val items: List<ChecklistItem> = listOf(
        // Column One
        ChecklistItem("concerns", "Client concerns or problem history", 1, listOf("None")),
        ChecklistItem("breakers_labeled", "Input, output, and bypass breakers labeled", 1, listOf("Yes", "No")),
        ChecklistItem("environment", "Environment", 1, listOf("Electrical room, temp regulated", "Data center", "Warehouse")),
        ChecklistItem("system_status", "System status", 1, listOf("Normal", "On bypass", "Alarm present")),
        ChecklistItem("record_parameters", "Record all operating parameters and statistics", 1, listOf("Yes")),
        ChecklistItem("event_logs", "Event history logs", 1, listOf("Normal activity", "Reviewed, see notes")),
        ChecklistItem("static_switch", "Static Switch - System transfer to bypass", 1, listOf("Not bypassed this visit", "Transferred OK")),
        ChecklistItem("hc_connections", "High-current power and battery connections", 1, listOf("Good", "Torqued")),
        ChecklistItem("thermal_scan", "Thermal scan", 1, listOf("No hot spots", "See IR images")),
        ChecklistItem("dc_capacitors", "DC BUS capacitors - venting, leakage, fuses, age", 1),
        ChecklistItem("transistors", "Rectifier and Inverter Transistors, snubber boards", 1),
        ChecklistItem("transfer", "Does transfer and re-transfer work correctly?", 1, listOf("Not transferred this visit", "Yes")),
        ChecklistItem("sync", "Inverter and bypass Synchronization", 1, listOf("Synchronized")),
        ChecklistItem("rectifier", "Rectifier/Charger", 1),
        ChecklistItem("harmonic_filter", "Harmonic trap filter currents, choke temperatures", 1),
        ChecklistItem("batt_connections", "Battery connections tight", 1, listOf("Good", "Torqued")),
        ChecklistItem("batt_condition", "Battery leaking, swelling, excessive venting", 1, listOf("No signs present")),
        ChecklistItem("batt_date", "Battery date code or date of installation, age", 1),
        ChecklistItem("batt_test", "Test batteries ...", 1, listOf("IBEX Pro meter.")),
        ChecklistItem("power_check", "Power check - simulated outage", 1, listOf("No outage simulated this visit", "Simulated OK")),
        ChecklistItem("remote_alarms", "Remote alarms and communication", 1),
        ChecklistItem("other_tests", "Other tests performed ...", 1, listOf("None")),
        // Column Two
        ChecklistItem("one_line", "One-line diagram and bypass procedures posted", 2, listOf("Yes", "No")),
        ChecklistItem("air_filters", "Air filters", 2, listOf("Replaced.", "Cleaned.", "Not needed.")),
        ChecklistItem("displays", "Panel displays and indicators", 2),
        ChecklistItem("calibration", "Calibration if indicated", 2, listOf("N/A")),
        ChecklistItem("covers", "Remove covers - inspect interior components", 2, listOf("Inspected through covers", "Inspected")),
        ChecklistItem("cables", "Cables and plugs", 2),
        ChecklistItem("ac_capacitors", "AC Capacitors - inspect for bulging, leaking, age", 2),
        ChecklistItem("cleaning", "Internal cleaning", 2, listOf("Not needed.", "Cleaned")),
        ChecklistItem("self_tests", "System self-tests on re-start ...", 2, listOf("Not restarted this visit", "Passed")),
        ChecklistItem("power_supplies", "Power supplies", 2),
        ChecklistItem("balanced_input", "Balanced input current", 2, listOf("Not monitored", "Balanced")),
        ChecklistItem("fans", "Fans operational", 2, listOf("Yes")),
        ChecklistItem("terminal_corrosion", "Battery terminal corrosion", 2, listOf("No")),
        ChecklistItem("ground_fault", "Battery ground fault", 2, listOf("No")),
        ChecklistItem("rack", "Physical integrity of the battery rack or cabinet", 2),
        ChecklistItem("ripple", "Battery charger, ripple current each string", 2, listOf("0A")),
        ChecklistItem("params_normal", "Are all system parameters normal?", 2, listOf("Yes", "No, see notes")),
        ChecklistItem("sticker", "Update service record sticker", 2, listOf("Yes")),
    )

    /**
     * Must stay declared after items, because object properties initialize top to bottom and items
     * would still be null here otherwise. If two items ever shared an id, associateBy would keep
     * only the later one. Looking up an unknown id returns null.
     */
    val byId: Map<String, ChecklistItem> = items.associateBy { it.id }

    /** A fully blank checklist, one entry per item. */
    fun blankEntries(): List<ChecklistEntry> = items.map { ChecklistEntry(itemId = it.id) }
}
