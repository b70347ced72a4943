/*
 * Removes a visit by id through the model's repository.
 */
package com.rentania.upspm.ui

suspend fun deleteVisitOnRepo(model: AppViewModel, id: String) {
    model.repo.deleteVisit(id)
}
