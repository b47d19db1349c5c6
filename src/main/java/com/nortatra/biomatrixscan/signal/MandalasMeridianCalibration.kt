/*
 * Adjusts the meridian scores in a ReportAnalysis by a correction blended from three fixed
 * reference points in feature space. correction scales each of the 13 features, taking a log of
 * three of them, and measures Euclidean distance to each transformed center. Centers closer than
 * 1.0 get a weight, and their integer update rows are summed by weight into one value per name.
 * apply adds that value to each matching meridian score, then rounds and clamps it.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

object MandalasMeridianCalibration {
    const val VERSION = "BMS-MERIDIAN-MANDALAS-1.1.2-20260908"

    private val names = listOf("GB", "LR", "LU", "LI", "ST", "SP", "HT", "SI", "BL", "KD", "PC", "TE")

    private val scale = doubleArrayOf(
        20.0, 1.2, 35.0, 25.0, 15.0, 1.5, 30.0,
        30.0, 15.0, 1.2, 180.0, 30.0, 150.0,
    )

    /**
     * Centers are transformed once when the object initialises, so scale must be declared above
     * this property or transform would read an uninitialised array.
     */
    private val centers = listOf(
        doubleArrayOf(
            70.52158678875276, 49.01977393366539, 55.08816123001887, 45.28360809685209, 28.716216216216218,
            2927.8202001853706, 28.526037784849002, 31.42058760788003, 40.05337460727098, 0.7844679235136451,
            840.0, 25.0, 303.57040000000006,
        ),
        doubleArrayOf(
            72.53282487692407, 125.46352461148464, 36.50626918108826, 35.389292906659726, 14.527027027027026,
            1208.2545795824813, 27.082729390600406, 29.612798486081655, 43.30447212331794, 0.6838277211128085,
            800.0, 44.5945945945946, 222.14919999999995,
        ),
        doubleArrayOf(
            73.76164048812332, 89.58285753509409, 50.10726563361441, 26.333391627570183, 5.0675675675675675,
            2358.053619410191, 47.060900294552255, 46.83378431680234, 6.105315388645396, 7.670985253915521,
            800.0, 29.39189189189189, 205.06080000000009,
        ),
    ).map { center -> transform(center) }

    /**
     * Row i goes with centers[i], and column j goes with names[j].
     */
    private val updates = arrayOf(
        intArrayOf(8, -11, -16, -2, -1, 7, 13, 7, 2, 3, 14, 5),
        intArrayOf(4, -2, 1, -2, -11, 8, -6, -5, -2, -16, -6, -4),
        intArrayOf(5, 17, 21, 9, 0, -23, -3, 5, -4, 10, -16, -13),
    )

    fun apply(features: DoubleArray, baseline: ReportAnalysis): ReportAnalysis {
        val correction = correction(features)
        // An all-zero correction returns the same baseline instance, with no copy.
        if (correction.none { value -> value != 0.0 }) {
            return baseline
        }
        val meridians =
            baseline.meridians.map { score ->
                val index = names.indexOf(score.name)
                // Meridians whose name is not listed keep their score.
                if (index < 0) {
                    score
                } else {
                    // For example, 98 + 3.2 gives 101.2, which rounds to 101 and clamps to 100.
                    score.copy(value = (score.value + correction[index]).roundToInt().coerceIn(0, 100))
                }
            }
        return baseline.copy(meridians = meridians)
    }

    internal fun correction(features: DoubleArray): DoubleArray {
        val correction = DoubleArray(names.size)
        // A wrong length or any NaN or infinite value yields all zeros, which apply treats as no
        // change.
        if (features.size != scale.size || features.any { value -> !value.isFinite() }) {
            return correction
        }
        val sample = transform(features)
        // Compactly supported weight: only centers closer than 1.0 contribute.
        val weights = centers.map { center ->
            val distance = sqrt(sample.indices.sumOf { index ->
                val diff = sample[index] - center[index]
                diff * diff
            })
            if (distance >= 1.0) {
                0.0
            } else {
                // For example, distance 0.5 gives 0.5^4 × (2 + 1) = 0.1875, and distance 0 gives
                // 1.
                val x = 1.0 - distance
                x * x * x * x * (distance * 4.0 + 1.0)
            }
        }
        // A total weight below 1 is not normalised, so a lone center at weight 0.1875 yields
        // 0.1875 × 8 = 1.5 for the first name. Above 1, the result is a weighted average.
        val denominator = weights.sum().coerceAtLeast(1.0)
        weights.forEachIndexed { node, weight ->
            repeat(correction.size) { index ->
                correction[index] += weight * updates[node][index]
            }
        }
        return DoubleArray(correction.size) { index -> correction[index] / denominator }
    }

    private fun transform(features: DoubleArray): DoubleArray =
        DoubleArray(features.size) { index ->
            val value = if (index == 1 || index == 5 || index == 9) ln(features[index].coerceAtLeast(0.001)) else features[index]
            value / scale[index]
        }
}
