package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import kotlin.comparisons.compareValues

class StartedAtDescending1<T> : Comparator<T> {
    /**
     * Comparing b to a sorts later startedAt first; non-Visit elements fail the cast.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as Visit).startedAt, (a as Visit).startedAt)
}
