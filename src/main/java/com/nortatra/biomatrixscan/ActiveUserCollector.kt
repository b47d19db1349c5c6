package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.data.local.UserEntity

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveUserCollector(
    private val model: BioMatrixViewModel,
) : FlowCollector<List<UserEntity>> {
    /**
     * An empty list clears the selection to null; a selection still present is left unchanged.
     */
    override suspend fun emit(users: List<UserEntity>) {
        // Falls back to the first user when the selection is missing or no longer present.
        if (model._selectedUserId.value == null || users.none { it.id == model._selectedUserId.value }) {
            model._selectedUserId.value = users.firstOrNull()?.id
        }
    }
}
