/*
 * Binds uploadMeasurementToCloud as a Function1 over Long; the (J)V signature takes a primitive
 * long, so invoke unboxes the Long argument before forwarding it.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class UploadMeasurementToCloudRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(1, viewModel, BioMatrixViewModel::class.java, "uploadMeasurementToCloud", "uploadMeasurementToCloud(J)V", 0),
    Function1<Long, Unit> {
    override fun invoke(p1: Long) = (receiver as BioMatrixViewModel).uploadMeasurementToCloud(p1)
}
