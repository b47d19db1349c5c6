/*
 * Wraps selectUser as a Function1 over Long; the (J)V signature takes a primitive long, so the
 * boxed Long reaching invoke is unboxed for the call.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectUserRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(1, viewModel, BioMatrixViewModel::class.java, "selectUser", "selectUser(J)V", 0),
    Function1<Long, Unit> {
    override fun invoke(p1: Long) = (receiver as BioMatrixViewModel).selectUser(p1)
}
