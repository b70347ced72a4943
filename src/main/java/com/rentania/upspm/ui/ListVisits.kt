/*
 * Suspending view-model shortcut that returns the repository's visit list unchanged.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

suspend fun AppViewModel.listVisits(): List<Visit> = repo.listVisits()
