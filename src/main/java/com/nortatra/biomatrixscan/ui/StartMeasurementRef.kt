/*
 * Holds startMeasurement of a bound BioMatrixViewModel as a Function0; every invoke calls it on
 * the view model captured at construction.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class StartMeasurementRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(0, viewModel, BioMatrixViewModel::class.java, "startMeasurement", "startMeasurement()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as BioMatrixViewModel).startMeasurement()
}
