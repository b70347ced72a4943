/*
 * Flips a stored visit's completed flag, saves it and returns the new value, so a stored false is
 * saved and returned as true.
 */
package com.rentania.upspm.ui

suspend fun AppViewModel.toggleCompletedOnRepo(id: String): Boolean {
    val v = repo.loadVisit(id)
    repo.saveVisit(v.copy(completed = !v.completed))
    return !v.completed
}
