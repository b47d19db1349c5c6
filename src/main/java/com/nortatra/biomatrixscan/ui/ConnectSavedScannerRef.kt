/*
 * Turns connectSavedScanner on a bound BioMatrixViewModel into a no-argument callback; the arity 0
 * matches the empty ()V signature given to FunctionReferenceImpl.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ConnectSavedScannerRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(0, viewModel, BioMatrixViewModel::class.java, "connectSavedScanner", "connectSavedScanner()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as BioMatrixViewModel).connectSavedScanner()
}
