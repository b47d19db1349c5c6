/*
 * Exposes stopMeasurement of a bound BioMatrixViewModel as a Function0, forwarding each invoke to
 * that one view model instance.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class StopMeasurementRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(0, viewModel, BioMatrixViewModel::class.java, "stopMeasurement", "stopMeasurement()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as BioMatrixViewModel).stopMeasurement()
}
