package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.absoluteValue
import kotlin.math.roundToInt

/**
 * Battery life forecasting. Two independent clocks, and the answer is the
 * earlier of them:
 *
 *  - Impedance trend: across repeated visits, each string's impedance drifts
 *    upward. Fit that drift per string and project when the highest jar
 *    crosses the warning line (+25% over reference) and the replace
 *    line (+50% over reference).
 *  - Age clock: the battery install date plus a service life (5 years unless
 *    the caller passes another).
 *
 * Jars with implausible readings are dropped, so partial strings still feed
 * the trend.
 */
object BatteryForecast {

    /** Smallest slope (milli-ohm/yr) the trend treats as real. At or below it the curve
     *  is flat enough that projecting a crossing is more guess than forecast. */
    const val MIN_SLOPE: Double = 0.02

    const val DEFAULT_LIFE_YEARS: Double = 5.0

    // ----------------------------------------------------------------- model

    /** One string's averaged jar impedance for a single visit. */
    data class Point(
        val date: LocalDate,
        val label: String,
        val avg: Double,
        val max: Double,
        /** Reference impedance for this string. */
        val reference: Double,
    )

    /** A fitted trend for one string. Values are in milli-ohms. */
    data class Trend(
        val label: String,
        val first: Point,
        val last: Point,
        val maxSlopePerYear: Double,
        val avgSlopePerYear: Double,
        /** Number of visits the fit is built on. */
        val points: Int,
    ) {
        /** Date the highest jar on this string reaches the +25% warning line,
         *  extrapolating the fitted slope; null when the trend is flat. */
        val warningAt: LocalDate? get() = crossing(last.reference * 1.25)

        /** Date the highest jar on this string reaches the +50% replace line. */
        val replaceAt: LocalDate? get() = crossing(last.reference * 1.50)

        private fun crossing(threshold: Double): LocalDate? {
            if (maxSlopePerYear <= MIN_SLOPE) return null
            // Example: reference 2.0, so the warning line is 2.5. With last.max 2.2 and a slope of
            // 0.1/yr, that is 3 years, or 1095 days after last.date.
            if (last.max >= threshold) return last.date          // already over the line
            val yearsAhead = (threshold - last.max) / maxSlopePerYear
            if (yearsAhead > 40) return null                      // more than 40 years out
            return last.date.plusDays((yearsAhead * 365.25).toLong())
        }
    }

    /**
     * The forecast for a unit/visit. [text] reads top to bottom: what the trend
     * shows, the projected crossings, the age clock, and when to plan the
     * replacement. [facts] carries the same claims as short fixed strings.
     * [planBy] is the earlier of the two clocks; null when there is not enough
     * on file to project anything.
     */
    data class Forecast(
        val text: String,
        val facts: List<String>,
        val planBy: LocalDate?,
        val trends: List<Trend>,
        val installed: LocalDate?,
        val ageBasedEnd: LocalDate?,
    )

    // ----------------------------------------------------------------- entry

    /** Forecast for one visit, with every other visit of the same unit as the
     *  history it learns from. */
    fun forVisit(visit: Visit, history: List<Visit>, today: LocalDate = LocalDate.now()): Forecast {
        val unit = visit.unit
        /**
         * The visit is first removed from the history and then added once, so it is never counted
         * twice. Other units' visits are excluded.
         */
        val others = history.filter { it.unitId == visit.unitId && it.id != visit.id }
        return forecast(unit, others + visit, today)
    }

    fun forecast(
        unit: UpsUnit,
        history: List<Visit>,
        today: LocalDate = LocalDate.now(),
        serviceLifeYears: Double = DEFAULT_LIFE_YEARS,
    ): Forecast {
        val facts = mutableListOf<String>()
        // installedOn wins. dateCode is only used when installedOn is blank or unreadable.
        val installed = parseDate(unit.battery.installedOn) ?: parseDate(unit.battery.dateCode)
        // Readings taken before the install month are dropped. The day is ignored, so tests
        // earlier in the install month still count.
        val pts = points(history).filter { installed == null || !it.date.isBefore(installed.withDayOfMonth(1)) }
        val trends = trends(pts)
        // 5.0 years is 1826 days.
        val lifeDays = (serviceLifeYears * 365.25).toLong()
        val ageEnd = installed?.plusDays(lifeDays)

        val sb = StringBuilder()
        // Impedance trend, then the projected warning/replace crossings on the
        // worst string.
        val worst = trends.filter { it.maxSlopePerYear > MIN_SLOPE }.minByOrNull { it.replaceAt ?: LocalDate.MAX }
        if (trends.isNotEmpty()) {
            val f0 = trends.minOf { it.first.date }; val f1 = trends.maxOf { it.last.date }
            // Counts distinct test dates across all strings, not per string.
            val span = pts.map { it.date }.distinct().size
            val a0 = trends.map { it.first.avg }.average(); val a1 = trends.map { it.last.avg }.average()
            val years = ChronoUnit.DAYS.between(f0, f1) / 365.25
            // Linear yearly change against the first average. 2.0 to 2.3 over 1.5 years gives
            // 10%/year. It is zero when all tests fall on one day.
            val pct = if (years > 0 && a0 > 0) ((a1 - a0) / a0) / years * 100 else 0.0
            sb.append("Impedance trend over $span tests since ${f0.format(month)}: string averages went from %.2f to %.2f mΩ".format(Locale.US, a0, a1))
            // Changes under 1% are left out of the text, but the fact below still carries them.
            if (pct.absoluteValue >= 1) sb.append(" (about %d%% per year)".format(Locale.US, pct.roundToInt()))
            sb.append(". ")
            facts += "Impedance trend: $span tests, averages %.2f -> %.2f mOhm, %.0f%%/year".format(Locale.US, a0, a1, pct)
            if (worst != null) {
                val w = worst.warningAt; val r = worst.replaceAt
                sb.append(
                    "At that rate the highest jar (String ${worst.label}, %.2f mΩ now) reaches the warning line (%.2f mΩ) ${w?.when_(today) ?: "not within 40 years"} and the replacement line (%.2f mΩ) ${r?.when_(today) ?: "not within 40 years"}. ".format(
                        Locale.US, worst.last.max, worst.last.reference * 1.25, worst.last.reference * 1.5,
                    )
                )
                if (w != null) facts += "Warning line reached ${w.format(month)} (String ${worst.label})"
                if (r != null) facts += "Replacement line reached ${r.format(month)} (String ${worst.label})"
            } else {
                sb.append("The rise is too small to project a crossing of the warning line from the trend alone. ")
            }
        } else if (pts.isNotEmpty()) {
            sb.append("Only one impedance test is on file, so no trend can be projected yet; the next test will start one. ")
        }

        // Age clock.
        if (installed != null && ageEnd != null) {
            // Measured against today, so an install date in the future gives a negative age.
            val ageYears = ChronoUnit.DAYS.between(installed, today) / 365.25
            sb.append("The batteries date from ${installed.format(month)} (%.1f years old); at a typical %d-year service life they reach end of life around ${ageEnd.format(month)}. ".format(Locale.US, ageYears, serviceLifeYears.roundToInt()))
            facts += "Battery age %.1f years, service life %d years, end of life ${ageEnd.format(month)}".format(Locale.US, ageYears, serviceLifeYears.roundToInt())
        } else {
            sb.append("No battery install date is on file, so the age clock cannot be applied. ")
        }

        // The single planning date is the earlier of the two clocks.
        val impedanceEnd = worst?.replaceAt
        val planBy = listOfNotNull(impedanceEnd, ageEnd).minOrNull()
        if (planBy != null) {
            val why = when {
                // A tie goes to the age clock.
                impedanceEnd != null && ageEnd != null && impedanceEnd < ageEnd -> "the impedance trend is the earlier clock"
                impedanceEnd != null && ageEnd != null -> "age is the earlier clock"
                impedanceEnd != null -> "from the impedance trend"
                else -> "from age"
            }
            // August gives (8 - 1) / 3 + 1 = 3, so Q3.
            val q = YearMonth.from(planBy); val quarter = "Q${(q.monthValue - 1) / 3 + 1} ${q.year}"
            sb.append(if (planBy <= today) "Replacement is due now ($why). Plan the replacement and re-test at each visit until then."
                      else "Plan for replacement by $quarter ($why), and re-test at each visit to confirm the trend.")
            facts += "Plan battery replacement by $quarter"
        } else if (sb.isNotEmpty()) {
            sb.append("Re-test at each visit; a replacement date can be projected once a trend and an install date are on file.")
        }

        // trim drops the trailing space left by each sentence.
        return Forecast(sb.toString().trim(), facts, planBy, trends, installed, ageEnd)
    }

    // ----------------------------------------------------------- data extraction

    /** Per-string, per-visit averages. Visits without field data and carry-overs
     *  of another visit's readings are skipped rather than poisoning the slope;
     *  strings without a reference or plausible jars give no point. */
    fun points(history: List<Visit>): List<Point> {
        val out = mutableListOf<Point>()
        val seen = HashSet<Pair<LocalDate, String>>()
        // startedAt is sorted as a string, which is only chronological when every value has the
        // same ISO layout.
        val ordered = history.sortedBy { it.startedAt }
        for (v in ordered) {
            // Visits whose startedAt is not an ISO local date-time are skipped.
            val date = runCatching { LocalDateTime.parse(v.startedAt).toLocalDate() }.getOrNull() ?: continue
            if (!VisitFactory.hasFieldData(v)) continue
            // A carried-over visit repeats its source's readings; admitting it would
            // fit a slope through a plateau. Keep the visit that originally measured them.
            if (v.carriedOverFromVisitId.isNotBlank() && history.any { it.id == v.carriedOverFromVisitId && it.stringTests == v.stringTests }) continue
            // Jars are kept only with at least 1.0 V, under 100 mΩ, and no more than ten times a
            // positive reference. Of those, any jar above three times the median is also dropped;
            // the median takes the upper middle, so 2.0, 2.1, 2.2, 9.0 gives 2.2, a cap of 6.6,
            // and 9.0 goes.
            v.stringTests.forEachIndexed { i, test ->
                val jars = test.jars.filter { it.voltage >= 1.0 && it.impedanceMilliOhm < 100.0 && (test.referenceImpedanceMilliOhm <= 0 || it.impedanceMilliOhm <= test.referenceImpedanceMilliOhm * 10) }
                    // An out-of-scale reading poisons the fit.
                    .let { j -> val med = j.map { it.impedanceMilliOhm }.sorted().let { s -> if (s.isEmpty()) 0.0 else s[s.size / 2] }; j.filter { med <= 0.0 || it.impedanceMilliOhm <= 3 * med } }
                if (jars.isEmpty()) return@forEachIndexed
                if (test.referenceImpedanceMilliOhm <= 0) return@forEachIndexed
                // The label comes from the test's position, so a skipped string still uses up its
                // letter and later strings keep theirs.
                val label = ('A' + i).toString()
                // Only one point per date and string. Visits run in startedAt order, so the
                // earliest visit that day wins.
                if (seen.add(date to label)) {
                    out += Point(date, label, jars.map { it.impedanceMilliOhm }.average(), jars.maxOf { it.impedanceMilliOhm }, test.referenceImpedanceMilliOhm)
                }
            }
        }
        return out
    }

    fun trends(points: List<Point>): List<Trend> =
        points.groupBy { it.label }.mapNotNull { (label, ps) ->
            val s = ps.sortedBy { it.date }
            // A trend needs at least two visits on different dates, otherwise the slope has no
            // span.
            if (s.size < 2 || s.first().date == s.last().date) return@mapNotNull null
            val t0 = s.first().date
            // x is the number of years since the string's first point.
            val xs = s.map { ChronoUnit.DAYS.between(t0, it.date) / 365.25 }
            Trend(label, s.first(), s.last(), slope(xs, s.map { it.max }), slope(xs, s.map { it.avg }), s.size)
        }.sortedBy { it.label }

    /**
     * Least-squares slope. When all x are equal it returns 0, which MIN_SLOPE treats as flat.
     */
    private fun slope(xs: List<Double>, ys: List<Double>): Double {
        val mx = xs.average(); val my = ys.average()
        val den = xs.sumOf { (it - mx) * (it - mx) }
        return if (den == 0.0) 0.0 else xs.indices.sumOf { (xs[it] - mx) * (ys[it] - my) } / den
    }

    // ------------------------------------------------------------- dates & text

    private val month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)

    /**
     * Parses the install-date formats the app uses: ISO (2026-05 or 2026-05-14),
     * US (M/D/YYYY), date codes (M/YYYY) and a bare year, with a leading
     * "Inst."/"Installed"/"New". Two-digit years assume 20xx. Returns null for a
     * blank or unreadable value.
     */
    fun parseDate(s: String): LocalDate? {
        val t = s.trim().replace(Regex("(?i)^(installed|inst\\.?|new)\\s*"), "").trim()
        if (t.isBlank()) return null
        // Years below 100 are taken as 20xx, so "99" becomes 2099.
        fun y(digits: String): Int { val n = digits.toInt(); return if (n < 100) 2000 + n else n }
        // The pattern is not anchored at the end, so anything after the date is ignored. The day
        // defaults to 1, and an impossible month or day gives null.
        Regex("""^(\d{4})-(\d{2})(?:-(\d{2}))?""").find(t)?.let { m ->
            return runCatching { LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].ifBlank { "1" }.toInt()) }.getOrNull()
        }
        // Month comes first, then day.
        Regex("""^(\d{1,2})/(\d{1,2})/(\d{2,4})$""").find(t)?.let { m ->
            return runCatching { LocalDate.of(y(m.groupValues[3]), m.groupValues[1].toInt(), m.groupValues[2].toInt()) }.getOrNull()
        }
        Regex("""^(\d{1,2})/(\d{2,4})$""").find(t)?.let { m ->
            return runCatching { LocalDate.of(y(m.groupValues[2]), m.groupValues[1].toInt(), 1) }.getOrNull()
        }
        // Any four-digit year is a valid LocalDate, so no guard is needed here.
        Regex("""^(\d{4})$""").find(t)?.let { m ->
            // A bare year is the least precise format: treat it as mid-year.
            return LocalDate.of(m.groupValues[1].toInt(), 7, 1)
        }
        return null
    }

    /**
     * A date on or before today reads as "already".
     */
    private fun LocalDate.when_(today: LocalDate): String = if (this <= today) "already" else "around ${format(this@BatteryForecast.month)}"

    fun StringTest.hasReadings(): Boolean = jars.isNotEmpty()
}
