/*
 * Turns deactivatePersonalLicense on a bound BioMatrixViewModel into a no-argument callback;
 * invoke casts the stored receiver and calls the method with nothing else.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DeactivatePersonalLicenseRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(0, viewModel, BioMatrixViewModel::class.java, "deactivatePersonalLicense", "deactivatePersonalLicense()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as BioMatrixViewModel).deactivatePersonalLicense()
}
