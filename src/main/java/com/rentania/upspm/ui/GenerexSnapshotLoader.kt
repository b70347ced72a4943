package com.rentania.upspm.ui

import com.rentania.upspm.core.generex.Cs141
import com.rentania.upspm.core.generex.Cs141Snapshot

/** Reads a CS141 snapshot. */
internal suspend fun loadGenerexSnapshot(host: String): Cs141Snapshot =
    Cs141.read(host)
