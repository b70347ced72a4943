package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient
import java.io.File

suspend fun AppViewModel.uploadVisitCoroutine(v: Visit, c: ServerClient) {
    val dir = repo.visitDir(v.id)
    // Visit is put first, so the remote copy fetched next reflects it.
    c.putVisit(v)
    // Skip photos the server already has (same filename).
    val remote = c.visit(v.id)
    for (p in v.photos) {
        if (remote.photos.any { it.file == p.file }) continue
        val f = File(dir, p.file)
        // Photos with no local file are skipped without error.
        if (f.exists()) c.uploadPhoto(v.id, f, p.kind.name, p.caption)
    }
}
