package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/**
 * Writes immediately through repo.saveVisit, the same as saveNowCoroutine.
 */
suspend fun AppViewModel.scheduleSaveCoroutine(v: Visit) { repo.saveVisit(v) }
