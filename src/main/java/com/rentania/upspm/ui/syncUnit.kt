package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient
import com.rentania.upspm.data.UnitRecord

/** Fetch a unit from the server, store it, and store every visit the server lists for syncing. */
suspend fun syncUnit(model: AppViewModel, client: ServerClient, id: String): UnitRecord {
    val r = client.unit(id)
    model.repo.saveUnit(r)
    // The unit is stored first, so a failing visit fetch leaves it and earlier visits saved.
    for (sum in client.visitsToSync(id)) {
        model.repo.saveVisit(client.visit(sum.id))
    }
    return r
}
