/*
 * Holds disconnect of a bound BioMatrixViewModel as a no-argument callback; invoke forwards
 * straight to it with no checks of its own.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DisconnectRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(0, viewModel, BioMatrixViewModel::class.java, "disconnect", "disconnect()V", 0),
    Function0<Unit> {
    override fun invoke() = (receiver as BioMatrixViewModel).disconnect()
}
