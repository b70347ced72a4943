package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/**
 * Writes the visit at once; any exception from repo.saveVisit propagates.
 */
suspend fun AppViewModel.saveNowCoroutine(v: Visit) { repo.saveVisit(v) }
