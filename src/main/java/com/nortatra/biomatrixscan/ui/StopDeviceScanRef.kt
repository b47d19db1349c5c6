/*
 * Wraps stopDeviceScan of a bound BioMatrixViewModel as a no-argument callback; invoke casts the
 * stored receiver and calls the method directly.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class StopDeviceScanRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(0, viewModel, BioMatrixViewModel::class.java, "stopDeviceScan", "stopDeviceScan()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as BioMatrixViewModel).stopDeviceScan()
}
