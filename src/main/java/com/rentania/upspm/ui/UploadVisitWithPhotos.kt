package com.rentania.upspm.ui

import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.data.ServerClient
import java.io.File

suspend fun AppViewModel.uploadVisitWithPhotos(v: Visit, c: ServerClient) {
    val dir = repo.visitDir(v.id)
    // The remote copy is fetched before the put, since after it the copy lists every local photo.
    // A visit the server doesn't have yet has no photos there.
    val remote = runCatching { c.visit(v.id).photos }.getOrDefault(emptyList())
    c.putVisit(v)
    // Skip photos the server already has (same filename).
    for (p in v.photos) {
        if (remote.any { it.file == p.file }) continue
        val f = File(dir, p.file)
        // Photos with no local file are skipped without error.
        if (f.exists()) c.uploadPhoto(v.id, f, p.kind.name, p.caption)
    }
}
