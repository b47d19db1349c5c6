/*
 * Callback object that, when invoked, stores its user as the pending delete candidate in shared
 * Compose state.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.runtime.MutableState

import com.nortatra.biomatrixscan.data.local.UserEntity

internal class DeleteRequestAction(
    private val user: UserEntity,
    private val deleteCandidateState: MutableState<UserEntity?>
) : () -> Unit {
    override fun invoke() {
        deleteCandidateState.value = user
    }
}
