package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.util.PhoneCopies

import java.io.File

/**
 * Phone-side copy: save the report and every existing IBEX image file of the visit through PhoneCopies.
 */
suspend fun saveReportAttachments(model: AppViewModel, v: Visit, docx: File) {
    // The report is saved first, with the Word document MIME type.
    PhoneCopies.saveDocument(model.getApplication(), v, docx,
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
    for (name in v.ibexImageFiles) {
        val f = File(model.repo.ibexDir(v.id), name)
        // Listed image files missing from the visit's IBEX folder are skipped.
        if (f.exists()) PhoneCopies.saveDocument(model.getApplication(), v, f, "application/octet-stream")
    }
}
