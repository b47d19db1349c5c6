/*
 * Binds saveUser on a BioMatrixViewModel as a Function1 over UserEntity; invoke casts the stored
 * receiver and passes the entity through without copying or validating it.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import com.nortatra.biomatrixscan.data.local.UserEntity
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SaveUserRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(1, viewModel, BioMatrixViewModel::class.java, "saveUser", "saveUser(Lcom/nortatra/biomatrixscan/data/local/UserEntity;)V", 0),
    Function1<UserEntity, Unit> {
    override fun invoke(p1: UserEntity) = (receiver as BioMatrixViewModel).saveUser(p1)
}
