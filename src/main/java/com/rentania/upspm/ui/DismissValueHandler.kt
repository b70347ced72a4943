package com.rentania.upspm.ui

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableState
import com.rentania.upspm.core.visit.Visit

internal class DismissValueHandler(
    private val visit: Visit,
    private val model: AppViewModel,
    private val toDelete: MutableState<Visit?>,
) : Function1<SwipeToDismissBoxValue, Boolean> {

    // Never lets the swipe settle; the row stays in place after the action.
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        when (value) {
            // Only records the visit in toDelete; nothing is removed here.
            SwipeToDismissBoxValue.EndToStart -> toDelete.value = visit
            // Start-to-end swipe toggles completion directly.
            SwipeToDismissBoxValue.StartToEnd -> model.toggleCompleted(visit.id)
            else -> {}
        }
        return false
    }
}
