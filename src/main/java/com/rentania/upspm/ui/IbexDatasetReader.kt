package com.rentania.upspm.ui

import com.rentania.upspm.core.ibex.IbexDataset
import com.rentania.upspm.core.ibex.IbexDump

/** Parses an IBEX dump image into a dataset. */
internal suspend fun parseIbexDataset(image: ByteArray): IbexDataset =
    IbexDump.parse(image)
