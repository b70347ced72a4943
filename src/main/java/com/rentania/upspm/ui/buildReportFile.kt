package com.rentania.upspm.ui

import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.util.Images

import java.io.File

// Build the report docx for a visit, write it into the visit's folder and return the file.
suspend fun buildReportFile(model: AppViewModel, visit: Visit): File {
    val visitDir = model.repo.visitDir(visit.id)
    // Only photos marked as printed whose files exist and can be prepared go into the report.
    val images: Map<String, ReportGenerator.ReportImage> = visit.photos
        .filter { it.printed }
        .mapNotNull { p -> val f = File(visitDir, p.file); if (!f.exists()) null else
            Images.forReport(f)?.let { (bytes, dim) -> p.id to ReportGenerator.ReportImage(bytes, dim.width, dim.height, "image/jpeg") } }
        .toMap()
    // Photos that Images.forReport cannot prepare are left out. Images are keyed by photo id, and
    // a repeated id keeps the last.
    val data = ReportGenerator.default().generate(visit, images)
    // The name comes from reportBaseName plus ".docx", and an existing file is overwritten.
    return File(visitDir, VisitJson.reportBaseName(visit) + ".docx").apply { writeBytes(data) }
}
