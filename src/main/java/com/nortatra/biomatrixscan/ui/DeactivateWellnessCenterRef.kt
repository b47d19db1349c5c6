/*
 * Exposes deactivateWellnessCenter of a bound BioMatrixViewModel as a Function0; the receiver is
 * fixed at construction, so every invoke acts on that same view model.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeactivateWellnessCenterRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(0, viewModel, BioMatrixViewModel::class.java, "deactivateWellnessCenter", "deactivateWellnessCenter()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as BioMatrixViewModel).deactivateWellnessCenter()
}
