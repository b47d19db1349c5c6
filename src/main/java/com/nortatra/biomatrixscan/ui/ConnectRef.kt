/*
 * Packages connect on a bound BioMatrixViewModel as a Function1 taking a BleDeviceInfo, so a
 * caller can pass a chosen device without holding the view model; invoke casts the stored receiver
 * back first.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import com.nortatra.biomatrixscan.device.BleDeviceInfo
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ConnectRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(1, viewModel, BioMatrixViewModel::class.java, "connect", "connect(Lcom/nortatra/biomatrixscan/device/BleDeviceInfo;)V", 0),
    Function1<BleDeviceInfo, Unit> {
    override fun invoke(p1: BleDeviceInfo) = (receiver as BioMatrixViewModel).connect(p1)
}
