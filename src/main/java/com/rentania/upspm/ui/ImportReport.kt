package com.rentania.upspm.ui

import com.rentania.upspm.core.legacy.ReportImporter

/** Parse a picked report's bytes. */
internal fun importReport(bytes: ByteArray, name: String): ReportImporter.Result =
    ReportImporter.import(bytes, name)
