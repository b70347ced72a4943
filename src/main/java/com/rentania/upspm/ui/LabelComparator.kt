package com.rentania.upspm.ui

import kotlin.comparisons.compareValues

/** Sort StringTests by their label. */
private class LabelComparator<T> : Comparator<Any?> {
    /**
     * Both arguments must be StringTest, or the cast throws; null labels sort first.
     */
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((a as com.rentania.upspm.core.visit.StringTest).label, (b as com.rentania.upspm.core.visit.StringTest).label)
}
