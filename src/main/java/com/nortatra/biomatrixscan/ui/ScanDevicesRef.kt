/*
 * Turns scanDevices on a bound BioMatrixViewModel into a no-argument callback; the zero arity
 * given to FunctionReferenceImpl matches its ()V signature.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ScanDevicesRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(0, viewModel, BioMatrixViewModel::class.java, "scanDevices", "scanDevices()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as BioMatrixViewModel).scanDevices()
}
