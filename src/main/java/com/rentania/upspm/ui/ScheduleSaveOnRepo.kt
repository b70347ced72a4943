package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

/**
 * Writes immediately through repo.saveVisit, the same as saveNowOnRepo.
 */
suspend fun AppViewModel.scheduleSaveOnRepo(v: Visit) { repo.saveVisit(v) }
