/*
 * Adapts createReport on a bound BioMatrixViewModel to a two-argument callback taking a Context
 * and a File consumer; invoke passes both through, and createReport decides whether and when the
 * File callback runs.
 */
package com.nortatra.biomatrixscan.ui

import android.content.Context
import com.nortatra.biomatrixscan.BioMatrixViewModel
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CreateReportRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(2, viewModel, BioMatrixViewModel::class.java, "createReport", "createReport(Landroid/content/Context;Lkotlin/jvm/functions/Function1;)V", 0),
    Function2<Context, Function1<File, Unit>, Unit> {
    override fun invoke(p1: Context, p2: Function1<File, Unit>) = (receiver as BioMatrixViewModel).createReport(p1, p2)
}
