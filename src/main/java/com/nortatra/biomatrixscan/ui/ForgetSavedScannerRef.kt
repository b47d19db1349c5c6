/*
 * Exposes forgetSavedScanner on a bound BioMatrixViewModel as a Function0, casting the stored
 * receiver back to BioMatrixViewModel on each invoke before calling it.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ForgetSavedScannerRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(0, viewModel, BioMatrixViewModel::class.java, "forgetSavedScanner", "forgetSavedScanner()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as BioMatrixViewModel).forgetSavedScanner()
}
