package com.rentania.upspm.ui

import com.rentania.upspm.data.ServerClient

/** Pull everything the server has and persist it locally. Existing local
 *  records for the same ids are overwritten. Returns (units synced, new visits pulled).
 */
suspend fun AppViewModel.pullFromServer(c: ServerClient): Pair<Int, Int> {
    var units = 0
    var visits = 0
    for (u in c.units()) {
        repo.saveUnit(c.unit(u.id))
        units++
        val localIds = repo.listVisits().map { it.id }.toSet()
        for (v in c.visitsToSync(u.id)) {
            // Fetch new visits, and always refetch imported ones (id prefix "imp-").
            val needsFetch = v.id !in localIds || v.id.startsWith("imp-")
            if (!needsFetch) continue
            repo.saveVisit(c.visit(v.id))
            // An imp- visit that was already local is overwritten but not counted.
            if (v.id !in localIds) visits++
        }
    }
    return units to visits
}
