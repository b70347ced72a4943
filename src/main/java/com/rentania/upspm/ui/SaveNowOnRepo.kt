/*
 * Persists a visit by handing it straight to the repository's saveVisit.
 */
package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit

suspend fun AppViewModel.saveNowOnRepo(v: Visit) { repo.saveVisit(v) }
