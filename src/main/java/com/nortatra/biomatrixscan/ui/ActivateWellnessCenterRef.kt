/*
 * Wraps activateWellnessCenter on a bound BioMatrixViewModel as a one-argument String callback;
 * the arity 1 and JVM signature given to FunctionReferenceImpl must match that method's shape.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ActivateWellnessCenterRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(1, viewModel, BioMatrixViewModel::class.java, "activateWellnessCenter", "activateWellnessCenter(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as BioMatrixViewModel).activateWellnessCenter(p1)
}
