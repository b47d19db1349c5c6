/*
 * Binds loadComparisonReports as a callback of three nullable Longs, passed on unchanged with
 * nulls included; the signature string carries the $app-suffixed JVM name that Kotlin gives
 * internal members.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.BioMatrixViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class LoadComparisonReportsRef(viewModel: BioMatrixViewModel) : FunctionReferenceImpl(3, viewModel, BioMatrixViewModel::class.java, "loadComparisonReports", "loadComparisonReports\$app(Ljava/lang/Long;Ljava/lang/Long;Ljava/lang/Long;)V", 0),
    Function3<Long?, Long?, Long?, Unit> {
    override fun invoke(p1: Long?, p2: Long?, p3: Long?) = (receiver as BioMatrixViewModel).loadComparisonReports(p1, p2, p3)
}
