package com.rentania.upspm.ui

/**
 * Returns null for every item, so no item gets its own key.
 */
object ItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
