/*
 * Binds deleteUser on a given BioMatrixViewModel into a Function1 over UserEntity, so callers pass
 * the whole entity rather than an id, and the view model receives that same object.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import com.nortatra.biomatrixscan.data.local.UserEntity
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeleteUserRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(1, viewModel, BioMatrixViewModel::class.java, "deleteUser", "deleteUser(Lcom/nortatra/biomatrixscan/data/local/UserEntity;)V", 0),
    Function1<UserEntity, Unit> {
    override fun invoke(p1: UserEntity) = (receiver as BioMatrixViewModel).deleteUser(p1)
}
