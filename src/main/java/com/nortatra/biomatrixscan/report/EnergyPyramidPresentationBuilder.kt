/*
 * Splits a resource count into accumulation and expenditure totals, spreads each total over bins
 * with a power-weighted curve, and lays the bins out as stacked cells in 0..1 chart coordinates. A
 * supplied model skips the split and uses its two series as the bins. Either way, normalizedCells
 * scales every stack against the tallest bin of both sides.
 */
@file:JvmName("EnergyPyramidPresentationKt")

package com.nortatra.biomatrixscan.report

import com.nortatra.biomatrixscan.signal.NortaTraModel
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Default number of bins per side; the model branch always reports this value, whatever the series
 * lengths.
 */
const val ENERGY_PYRAMID_BIN_COUNT = 13
const val ENERGY_PYRAMID_DISPLAY_ROWS = 22

fun buildEnergyPyramidPresentation(
    resources: Int,
    balance: Double,
    binCount: Int = ENERGY_PYRAMID_BIN_COUNT,
    model: NortaTraModel? = null,
): EnergyPyramidPresentation {
    // Model series values are truncated to Int, and resources and balance pass through without
    // clamping.
    model?.let {
        val accumulation = it.series("energy_pyramid.accumulation").map(Double::toInt)
        val expenditure = it.series("energy_pyramid.expenditure").map(Double::toInt)
        return EnergyPyramidPresentation(
            resources,
            balance,
            ENERGY_PYRAMID_BIN_COUNT,
            accumulation.sum(),
            expenditure.sum(),
            accumulation,
            expenditure,
            normalizedCells(accumulation, expenditure),
        )
    }
    val resourcesValue = resources.coerceAtLeast(0)
    val balanceValue = balance.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
    val bins = binCount.coerceIn(1, 48)
    // Balance acts as the expenditure-to-accumulation ratio: 100 resources at balance 3 give
    // round(100 / 4) = 25 accumulated and 75 spent.
    val accumulationTotal =
        (resourcesValue / (1.0 + balanceValue)).roundToInt().coerceIn(0, resourcesValue)
    val expenditureTotal = resourcesValue - accumulationTotal
    val distributedAccumulation = distributeEnergy(accumulationTotal, bins)
    // Reversed so that expenditure's largest bin sits beside the dividing line, facing
    // accumulation's largest, last bin.
    val distributedExpenditure = distributeEnergy(expenditureTotal, bins).asReversed()
    return EnergyPyramidPresentation(
        resources = resourcesValue,
        balance = balanceValue,
        binCount = bins,
        accumulationTotal = accumulationTotal,
        expenditureTotal = expenditureTotal,
        accumulationBins = distributedAccumulation,
        expenditureBins = distributedExpenditure,
        cells = normalizedCells(distributedAccumulation, distributedExpenditure),
    )
}

private fun distributeEnergy(sideTotal: Int, binCount: Int): List<Int> {
    if (sideTotal <= 0) return List(binCount) { 0 }
    // Expoente da curva de pesos: íngreme com poucas peças e suavizado
    // até 0,55 quando o lado chega a 180 peças ou mais.
    val total = sideTotal.toDouble()
    val fill = min(total / 300.0, 1.0)
    // At 30 pieces, fill is 0.1, which gives (0.9)² × 16 + 0.3 = 13.26, so nearly all the weight
    // lands on the last bins.
    val steepExponent = (1.0 - fill).pow(2.0) * 16.0 + 0.3
    val blend = ((fill - 0.3) / 0.3).coerceIn(0.0, 1.0)
    // Smoothstep of blend: the exponent stays steep at 90 pieces or fewer and reaches 0.55 at 180
    // or more.
    val smooth = blend * blend * (3.0 - blend * 2.0)
    val exponent = steepExponent * (1.0 - smooth) + smooth * 0.55
    val weights = List(binCount) { index -> ((index + 1.0) / binCount).pow(exponent) }
    val weightTotal = weights.sum()
    val exact = weights.map { it * total / weightTotal }
    val result = exact.map { floor(it).toInt() }.toMutableList()
    // O resto do arredondamento vai para as maiores frações perdidas.
    val remainder = sideTotal - result.sum()
    // Each floor loses less than 1, so fewer than binCount bins gain one; ties go to the lower
    // index.
    exact.indices
        .sortedWith(compareByDescending<Int> { exact[it] - result[it] }.thenBy { it })
        .take(remainder)
        .forEach { result[it] += 1 }
    return result
}

private fun normalizedCells(
    accumulationBins: List<Int>,
    expenditureBins: List<Int>,
): List<EnergyPyramidCell> {
    // At least 1, so all-zero bins cannot cause a division by zero.
    val highestBin = (accumulationBins + expenditureBins).maxOrNull()?.coerceAtLeast(1) ?: 1
    val binCount = maxOf(accumulationBins.size, expenditureBins.size).coerceAtLeast(1)
    // Expenditure starts at column binCount: with 13 bins, that is column 13 of 26, at x = 0.5.
    val columns = binCount * 2
    return buildList {
        fun addSide(side: EnergyPyramidSide, bins: List<Int>, offset: Int) {
            bins.forEachIndexed { binIndex, count ->
                if (count <= 0) return@forEachIndexed
                // A count of 10 against a highest bin of 40 gives 5.5, which rounds to 6 rows;
                // every positive bin gets at least one row.
                val rows = ((count.toDouble() / highestBin.toDouble()) * ENERGY_PYRAMID_DISPLAY_ROWS)
                    .roundToInt().coerceIn(1, ENERGY_PYRAMID_DISPLAY_ROWS)
                val column = offset + binIndex
                for (row in 0 until rows) {
                    // Flipped by 1 - y so that row 0 sits at the bottom: its top is 1 - 1/22 ≈
                    // 0.955 and its bottom is 1.
                    val top = row.toFloat() / ENERGY_PYRAMID_DISPLAY_ROWS.toFloat()
                    val bottom = (row + 1).toFloat() / ENERGY_PYRAMID_DISPLAY_ROWS.toFloat()
                    add(
                        EnergyPyramidCell(
                            side = side,
                            binIndex = binIndex,
                            rowIndex = row,
                            left = column.toFloat() / columns.toFloat(),
                            top = 1f - bottom,
                            right = (column + 1).toFloat() / columns.toFloat(),
                            bottom = 1f - top,
                        ),
                    )
                }
            }
        }
        addSide(EnergyPyramidSide.Accumulation, accumulationBins, 0)
        addSide(EnergyPyramidSide.Expenditure, expenditureBins, binCount)
    }
}
