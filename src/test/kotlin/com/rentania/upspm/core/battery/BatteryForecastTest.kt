/*
 * Checks BatteryForecast: forVisit and forecast build an impedance trend across a unit's visits,
 * set warning and replacement dates, add an age clock from the install date, and render all of it
 * as text. The plan date is the earlier of the age-based date and the trend's replacement date.
 * parseDate is also checked against several install-date formats.
 */
package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class BatteryForecastTest {
    /**
     * "Inst. 2024-03-15" parses despite its prefix, and the text later reads it as March 2024.
     */
    private val unit = UpsUnit("u1", battery = BatterySystem(installedOn = "Inst. 2024-03-15"))
    /**
     * Each visit has one string A with reference impedance 2.0; its jars are numbered from 1, in
     * the order of the given impedances, all at 13.4 V.
     */
    private fun visit(id: String, at: String, vararg imp: Double, unitId: String = "u1", from: String = "") = Visit(
        id, unitId, startedAt = at, unit = unit, parameters = mapOf("input_volts" to "480V"), carriedOverFromVisitId = from,
        stringTests = listOf(StringTest("A", 101, referenceImpedanceMilliOhm = 2.0, jars = imp.mapIndexed { i, z -> JarResult(i + 1, z, 13.4) })),
    )

    @Test fun trendAndAgeClocks() {
        // The v1 string average is (2.0 + 2.2) / 2 = 2.10.
        val v1 = visit("v1", "2025-01-01T10:00:00", 2.0, 2.2)
        // 9.0 is above three times the median and is dropped as out of scale.
        val v2 = visit("v2", "2026-01-01T10:00:00", 2.1, 2.32, 9.0)
        // A carry-over of v2's readings, another unit's visit and this visit itself add no point.
        val carried = v2.copy(id = "v3", startedAt = "2026-01-20T10:00:00", carriedOverFromVisitId = "v2")
        val other = visit("x", "2025-06-01T10:00:00", 5.0, 5.0, unitId = "u2")
        // With today at 2026-02-01, the batteries installed 2024-03-15 are 1.9 years old.
        val f = BatteryForecast.forVisit(carried, listOf(v1, v2, carried, other), today = LocalDate.of(2026, 2, 1))
        assertEquals(LocalDate.of(2027, 7, 2), f.trends.single().warningAt)
        assertEquals(LocalDate.of(2031, 8, 31), f.trends.single().replaceAt)
        // Install date plus 5 years gives 2029-03-15, earlier than the replacement date of
        // 2031-08-31, so the age clock sets planBy and the text says Q1 2029.
        assertEquals(LocalDate.of(2029, 3, 15), f.planBy)
        assertEquals(
            "Impedance trend over 2 tests since January 2025: string averages went from 2.10 to 2.21 mΩ (about 5% per year). " +
                "At that rate the highest jar (String A, 2.32 mΩ now) reaches the warning line (2.50 mΩ) around July 2027 " +
                "and the replacement line (3.00 mΩ) around August 2031. " +
                "The batteries date from March 2024 (1.9 years old); at a typical 5-year service life they reach end of life " +
                "around March 2029. Plan for replacement by Q1 2029 (age is the earlier clock), and re-test at each visit to confirm the trend.",
            f.text,
        )
        // A warning line already behind today reads "already"; without a date the age clock is left out.
        val late = BatteryForecast.forecast(unit.copy(battery = BatterySystem()), listOf(v1, v2), LocalDate.of(2028, 1, 1))
        assertEquals(LocalDate.of(2031, 8, 31), late.planBy)
        assertEquals(true, late.text.contains("warning line (2.50 mΩ) already and"))
        assertEquals(true, late.text.endsWith("Plan for replacement by Q3 2031 (from the impedance trend), and re-test at each visit to confirm the trend."))
    }

    /**
     * A month alone gives the 1st of that month, and a bare year gives July 1. "3/7/24" reads as
     * month/day with year 2024, and leading words are skipped. Month 13 and text with no digits
     * give null.
     */
    @Test fun installDateFormats() {
        assertEquals(
            listOf(LocalDate.of(2026, 5, 1), LocalDate.of(2026, 5, 14), LocalDate.of(2024, 3, 7), LocalDate.of(2023, 11, 1),
                LocalDate.of(2022, 7, 1), LocalDate.of(2021, 12, 1), null, null),
            listOf("2026-05", "New 2026-05-14", "3/7/24", "11/2023", "2022", "Installed 12/2021", "2026-13-01", "soon")
                .map(BatteryForecast::parseDate),
        )
    }
}
