package com.rentania.upspm.core.generex

/**
 * Generex CS141 reader.
 *
 * Values are read over Modbus TCP: the UPS block at register base 100 and
 * the BACS block at register base 1000.
 */
object Cs141 {

    const val MODBUS_PORT = 502
    const val DEFAULT_USER = "admin"
    const val DEFAULT_PASSWORD = "cs141-snmp"

    /** BACS scale factors applied to the raw register values. */
    const val BACS_VOLT_SCALE = 0.01   // register units -> volts  (e.g. 2120 -> 21.20)
    const val BACS_IMPEDANCE_SCALE = 0.01  // register units -> impedance

    /**
     * UPS alarm register address -> label. A register value of 1 means the
     * alarm is active.
     */
    private val alarmNames = listOf(
        115 to "Battery bad", 116 to "On battery", 117 to "Battery low",
        118 to "Battery depleted", 119 to "Over temperature", 120 to "Input bad",
        121 to "Output bad", 122 to "Output overload", 123 to "On bypass",
        124 to "Bypass bad", 125 to "Output off as requested",
        126 to "UPS off as requested", 127 to "Charger failed",
        128 to "UPS output off", 129 to "UPS system off", 130 to "Fan failure",
        131 to "Fuse failure", 132 to "General fault", 133 to "Diagnose test failed",
        134 to "Communication lost", 135 to "Awaiting power", 136 to "Shutdown pending",
        137 to "Shutdown imminent", 138 to "Test in progress",
    )

    /** Page URLs on the CS141 web UI. */
    fun upsPageUrl(host: String) = "http://$host/www/devices/ups/page"
    fun bacsPageUrl(host: String) = "http://$host/www/devices/bacs/page"

    fun read(
        host: String,
        port: Int = MODBUS_PORT,
        unitId: Int = 1,
        maxModules: Int = 120,
        readBacs: Boolean = true,
    ): Cs141Snapshot {
        // use closes the connection on both the normal return and a thrown read error.
        ModbusTcp(host, port, unitId).use { bus ->
            bus.connect()
            // UPS block base 100, 57 regs  (0x0064..0x009C)
            val r100 = bus.readSpan(100, 57)
            // A failed or throwing BACS read only leaves bacs null, so the UPS values read just
            // before are still returned.
            val bacs = if (readBacs) runCatching { readBacs(bus, maxModules) }.getOrNull() else null
            return decodeUps(host, r100, bacs)
        }
    }

    /** NaN / "not initialised" sentinels -> null. */
    private fun u(r: IntArray, addr: Int): Int? {
        // Index is the address minus 100, so any address outside the 57 registers read, or past a
        // short response, yields null.
        val v = r.getOrNull(addr - 100) ?: return null
        return if (v == 0xFFFF || v == 0xD8F1) null else v
    }
    private fun s(r: IntArray, addr: Int): Int? {
        val v = r.getOrNull(addr - 100) ?: return null
        val sv = ModbusTcp.signed(v)
        return if (sv == -1 || sv == -9999) null else sv
    }

    /**
     * Output current registers are in tenths, e.g. 123 becomes 12.3 A; voltages are passed through
     * unscaled.
     */
    internal fun decodeUps(host: String, r: IntArray, bacs: BacsSnapshot?): Cs141Snapshot {
        // Only an exact value of 1 counts as active, and alarms keep the order of alarmNames.
        val alarms = alarmNames.filter { (addr, _) -> u(r, addr) == 1 }.map { it.second }
        return Cs141Snapshot(
            host = host,
            outputPowerPercent = listOf(u(r, 100), u(r, 101), u(r, 102)),
            batteryCapacityPercent = u(r, 103),
            inputVoltage = listOf(s(r, 104), s(r, 105), s(r, 106)),
            temperatureC = s(r, 107),
            autonomyMinutes = s(r, 108),
            statusBits = u(r, 109) ?: 0,
            batteryVoltage = s(r, 110),
            inputFrequency = listOf(u(r, 111), u(r, 112), u(r, 113)),
            powerFailCount = u(r, 114),
            activeAlarms = alarms,
            outputVoltage = listOf(u(r, 151), u(r, 152), u(r, 153)),
            outputCurrentA = listOf(
                u(r, 154)?.let { it / 10.0 },
                u(r, 155)?.let { it / 10.0 },
                u(r, 156)?.let { it / 10.0 },
            ),
            bacs = bacs,
        )
    }

    /**
     * Reads the BACS head block 1000..1059 (60 regs) and the module rows from
     * 1060 on. Returns null when neither modules nor string temperatures are present.
     */
    internal fun readBacs(bus: ModbusTcp, maxModules: Int): BacsSnapshot? {
        val head = bus.readSpan(1000, 60)
        // A head shorter than three registers throws here, which the caller turns into a null
        // bacs.
        val flags = head[2]
        val strings = (0..9).map {
            // String temperatures sit every fifth register from 1010, i.e. 1010, 1015, up to 1055.
            head.getOrNull(10 + it * 5)
                ?.let { raw -> ModbusTcp.signed(raw) }
                ?.takeIf { sv -> sv != -1 && sv != -9999 }
                ?.toDouble()
        }

        // Module rows start at 1060. Walk in chunks of 25 modules = 125 regs.
        val cells = mutableListOf<BacsModule>()
        var nextAddr = 1060
        var remaining = maxModules
        // A maxModules of zero or less reads no module rows.
        while (remaining > 0) {
            // At most 125 registers per request, the Modbus limit for one read.
            val chunk = minOf(25, remaining)
            val data = bus.readRegisters(nextAddr, chunk * 5)
            var anyData = false
            for (i in 0 until chunk) {
                // Stop at a short response.
                if (i * 5 + 4 >= data.size) break
                val temp = ModbusTcp.signed(data[i * 5])
                    .takeIf { it != -1 && it != -9999 }?.toDouble()
                val volt = ModbusTcp.signed(data[i * 5 + 1])
                    .takeIf { it != -1 && it != -9999 }
                    ?.let { it * BACS_VOLT_SCALE }
                val imp = ModbusTcp.signed(data[i * 5 + 2])
                    .takeIf { it != -1 && it != -9999 }
                    ?.let { it * BACS_IMPEDANCE_SCALE }
                // The alarm word is kept raw, with no sentinel filtering.
                val alarm = data[i * 5 + 3]
                val eq = ModbusTcp.signed(data[i * 5 + 4])
                    .takeIf { it != -1 && it != -9999 }
                // Numbering is 1-based and continues across chunks, so empty rows between modules
                // keep later numbers in place.
                val m = BacsModule(cells.size + 1, temp, volt, imp, alarm, eq)
                cells += m
                if (m.hasReading) anyData = true
            }
            // A chunk without any reading means we're past the installed modules.
            if (!anyData) break
            nextAddr += chunk * 5
            remaining -= chunk
        }
        // Trim trailing rows without a reading.
        val trimmed = cells.takeLastWhile { !it.hasReading }.let { tail ->
            cells.dropLast(tail.size)
        }
        // Null only when there are no module rows and every string temperature is missing.
        if (trimmed.isEmpty() && strings.all { it == null }) return null
        return BacsSnapshot(flags, strings, trimmed)
    }
}
