/*
 * Orders StringTest values by their label using compareValues, ascending.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.StringTest

internal class LabelComparator : Comparator<StringTest> {
    override fun compare(a: StringTest, b: StringTest): Int = compareValues(a.label, b.label)
}
