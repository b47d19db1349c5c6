/*
 * Callback that, when invoked, records its user as the one being edited and sets the
 * editor-visible flag to true.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.runtime.MutableState

import com.nortatra.biomatrixscan.data.local.UserEntity

internal class EditUserAction(
    private val user: UserEntity,
    private val editingUserState: MutableState<UserEntity?>,
    private val showEditorState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingUserState.value = user
        showEditorState.value = true
    }
}
