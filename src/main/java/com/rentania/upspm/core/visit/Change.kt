package com.rentania.upspm.core.visit

import java.util.Locale

/**
 * A detected change between the current visit and the previous visit.
 */
sealed interface Change {
    val message: String

    /** A jar's impedance rose between visits. */
    data class JarImpedanceRise(
        val string: String,
        val jar: Int,
        val before: Double,
        val after: Double,
    ) : Change {
        /**
         * Relative change from before: 2.000 to 2.500 gives 0.25, shown as 25%. A before of zero
         * yields Infinity or NaN.
         */
        val fraction: Double get() = (after - before) / before
        override val message: String
            get() = "String %s jar %d impedance rose %.0f%% (%.3f to %.3f mOhm)"
                .format(Locale.US, string, jar, fraction * 100, before, after)
    }

    /** The number of jars in a string changed between visits. */
    data class JarCountChange(
        val string: String,
        val before: Int,
        val after: Int,
    ) : Change {
        override val message: String
            get() = "String $string has $after jars, previous visit had $before"
    }

    /** A parameter value changed between visits. */
    data class ParameterChange(
        val parameterId: String,
        val before: Double,
        val after: Double,
    ) : Change {
        val fraction: Double get() = (after - before) / before
        /**
         * Locale.US fixes the decimal point; %+ always shows the sign, so 10.0 to 9.0 reads -10%.
         */
        override val message: String
            get() = "%s changed %+.0f%% (%s to %s)"
                .format(Locale.US, parameterId, fraction * 100, before, after)
    }
}
