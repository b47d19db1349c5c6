/*
 * Wraps activatePersonalLicense on a bound BioMatrixViewModel as a one-argument String callback,
 * so UI code can hold it as a value; each invoke passes its string through unchanged.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ActivatePersonalLicenseRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(1, viewModel, BioMatrixViewModel::class.java, "activatePersonalLicense", "activatePersonalLicense(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as BioMatrixViewModel).activatePersonalLicense(p1)
}
