/*
 * Exposes setWellnessCenterMode as a Function1 over Boolean, letting callers pass either state;
 * the (Z)V signature marks a primitive boolean parameter, so the argument is unboxed for the call.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetWellnessCenterModeRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(1, viewModel, BioMatrixViewModel::class.java, "setWellnessCenterMode", "setWellnessCenterMode(Z)V", 0),
    Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = (receiver as BioMatrixViewModel).setWellnessCenterMode(p1)
}
