/*
 * Scores an HRV measurement by comparing its 13 summary features with a fixed table of reference
 * recordings, then turns the matched 31-value output vector into a full report. Both analyze and
 * analyzeCalibrated call ReferenceModel.evaluate for that vector, and buildReport slices it by the
 * index constants into core indices, reserves, age, energy values, percentage groups and channel
 * scores. When no reference is close enough to copy directly, CoreModel's linear estimate
 * overwrites the five core slots. The calibrated paths pass data to PairedReportCalibration and
 * MandalasMeridianCalibration only when the recording has at least 299 total and 250 accepted RR
 * intervals. All state is read-only tables, so calls need no particular order.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

object ReportAnalyzer {
    /**
     * Position of the API core index in the output vector. These constants are positions in that
     * vector, so they must match the order of every anchor's output array.
     */
    private const val API = 3

    private const val VRI = 0
    private const val NRI = 1
    private const val PSI = 2
    private const val VRI_RESERVE = 4
    private const val NRI_RESERVE = 5
    private const val PSI_RESERVE = 6
    /**
     * FSI comes after the channel block, in the last of the 31 slots.
     */
    private const val FSI = 30
    /**
     * This slot holds a signed offset that is added to the calendar age. The anchors carry values
     * from -21 to 14 here.
     */
    private const val BIOLOGICAL_AGE_DELTA = 7
    private const val ENERGY_RESOURCES = 8
    private const val ENERGY_BALANCE = 9
    private const val NEURO_NORMAL = 10
    /**
     * The range NEURO_NORMAL..NEURO_VIOLATED is inclusive, so it covers three slots, one for each
     * neurodynamic label.
     */
    private const val NEURO_VIOLATED = 12
    private const val NERVOUS_STRESS = 13
    /**
     * NERVOUS_STRESS..NERVOUS_HIGH_PROCESSING covers five slots, which pair in order with the five
     * nervous-rhythm labels.
     */
    private const val NERVOUS_HIGH_PROCESSING = 17
    private const val MERIDIAN_GB = 18
    /**
     * MERIDIAN_GB..MERIDIAN_TE covers twelve slots, which are zipped in order with the twelve
     * channel codes in buildReport.
     */
    private const val MERIDIAN_TE = 29

    /**
     * Uses the uncalibrated reference output as it is, whatever the RR counts.
     */
    fun analyze(result: HrvResult, calendarAge: Int): ReportAnalysis =
        buildReport(result, calendarAge, ReferenceModel.evaluate(result))

    /**
     * The result comes from the reference vector, calibrated only when both RR counts pass the
     * threshold. The channel part then comes from one of two sources, depending on whether raw
     * accepted RR intervals are supplied.
     */
    fun analyzeCalibrated(
        result: HrvResult,
        calendarAge: Int,
        acceptedRrMs: List<Int>? = null,
    ): ReportAnalysis {
        val reference = ReferenceModel.evaluate(result)
        // The same 299/250 threshold also guards the meridian calibration and
        // reliabilityCalibrated, so changing it here alone would let the three paths disagree.
        val output = if (result.totalRr >= 299 && result.acceptedRr >= 250) {
            PairedReportCalibration.apply(ReferenceModel.features(result), reference)
        } else reference
        val base = buildReport(result, calendarAge, output)
        // A supplied RR list always takes precedence, even below the RR threshold. If
        // MandalasMeridianAnalyzer returns null, control falls through to return base.
        // MandalasMeridianCalibration is not applied in that case, because the else branch only
        // runs when the list is null.
        if (acceptedRrMs != null) {
            val meridians = MandalasMeridianAnalyzer.analyze(acceptedRrMs)
            if (meridians != null) {
                // Each channel's badge becomes the score shown, and the table-derived channel
                // scores in base are replaced.
                val labels = meridians.channels.map { NamedScore(it.name, it.badge) }
                return base.copy(
                    meridians = labels,
                    meridianModel = meridians,
                )
            }
        } else if (result.totalRr >= 299 && result.acceptedRr >= 250) {
            return MandalasMeridianCalibration.apply(ReferenceModel.features(result), base)
        }
        return base
    }

    /**
     * Calendar age only feeds biologicalAge, so the fixed 40 has no effect on the core indices
     * returned.
     */
    fun coreIndices(result: HrvResult): CoreIndices = analyze(result, 40).core

    fun reliability(result: HrvResult): Double =
        ReferenceModel.reliability(result).coerceIn(0.0, 100.0)

    /**
     * The base value is already clamped to 0..100 before calibration. Below the RR threshold it is
     * returned unchanged.
     */
    fun reliabilityCalibrated(result: HrvResult): Double {
        val base = reliability(result)
        return if (result.totalRr >= 299 && result.acceptedRr >= 250) {
            PairedReportCalibration.reliability(ReferenceModel.features(result), base)
        } else base
    }

    /**
     * Converts the raw output vector into the report. Scores are clamped and rounded, and each
     * percentage group is renormalised so that it sums to 100 unless all its inputs are zero.
     */
    private fun buildReport(result: HrvResult, calendarAge: Int, output: DoubleArray): ReportAnalysis {
        val core = CoreIndices(
            vri = score(output[VRI]),
            nri = score(output[NRI]),
            psi = score(output[PSI]),
            fsi = score(output[FSI]),
            api = score(output[API]),
        )
        val reserves = RegulationReserves(
            vri = score(output[VRI_RESERVE]),
            nri = score(output[NRI_RESERVE]),
            psi = score(output[PSI_RESERVE]),
        )
        // The floor of 1.0 avoids division by zero when all three powers are zero.
        // correctedPercentages renormalises the shares anyway.
        val totalPower = (result.vlfPower + result.lfPower + result.hfPower).coerceAtLeast(1.0)
        val energy = correctedPercentages(listOf(result.vlfPower, result.lfPower, result.hfPower).map { it / totalPower * 100.0 })
        val neuro = correctedPercentages(output.slice(NEURO_NORMAL..NEURO_VIOLATED))
        val nervous = correctedPercentages(output.slice(NERVOUS_STRESS..NERVOUS_HIGH_PROCESSING))
        // Channel values are rounded to integer scores before the element averages, so element
        // shares use those rounded scores. zip stops at the shorter list, so both sides must stay
        // twelve long.
        val channelValues = listOf("GB", "LR", "LU", "LI", "ST", "SP", "HT", "SI", "BL", "KD", "PC", "TE")
            .zip(output.slice(MERIDIAN_GB..MERIDIAN_TE))
            .map { (name, value) -> NamedScore(name, score(value)) }
        // Fire averages four channels and the others average two. For example, if every channel
        // scores 50, each element averages 50.
        val elements = listOf(
            "Wood" to average(channelValues, "GB", "LR"),
            "Metal" to average(channelValues, "LU", "LI"),
            "Earth" to average(channelValues, "ST", "SP"),
            "Fire" to average(channelValues, "HT", "SI", "PC", "TE"),
            "Water" to average(channelValues, "BL", "KD"),
        )
        // The floor of 1.0 only matters when all channel scores are 0. namedPercentages
        // renormalises the shares, so five equal elements come out at 20 each.
        val mandalasTotal = elements.sumOf { it.second }.coerceAtLeast(1.0)
        // Example: calendar age 40 with a delta of -10.4 gives biologicalAge 30. energyBalance
        // stays fractional, only clamped. The chakra list reuses the core and reserve scores
        // already computed, with no output slots of its own.
        return ReportAnalysis(
            core = core,
            reserves = reserves,
            biologicalAge = (calendarAge + output[BIOLOGICAL_AGE_DELTA]).roundToInt().coerceIn(1, 120),
            energyResources = output[ENERGY_RESOURCES].roundToInt().coerceIn(0, 600),
            energyBalance = output[ENERGY_BALANCE].coerceIn(0.0, 9.99),
            frequencyPercent = namesWithValues(listOf("VLF", "LF", "HF"), energy),
            neurodynamic = namesWithValues(listOf("Normal", "With changes", "With violations"), neuro),
            nervousRhythms = namesWithValues(
                listOf("Stress / repair", "Relaxation", "Calm", "Active", "High processing"),
                nervous,
            ),
            chakras = listOf(
                NamedScore("Sahasrara", core.psi),
                NamedScore("Ajna", reserves.psi),
                NamedScore("Visuddha", core.nri),
                NamedScore("Anahata", core.vri),
                NamedScore("Manipura", reserves.nri),
                NamedScore("Svadhisthana", reserves.vri),
                NamedScore("Muladhara", core.api),
            ),
            meridians = channelValues,
            elements = namedPercentages(
                elements.map { it.first },
                elements.map { it.second / mandalasTotal * 100.0 },
            ),
        )
    }

    /**
     * Turns non-negative shares into whole percentages. An empty input yields an empty list, and
     * an all-zero input yields zeros of the same length, which sum to 0 rather than 100.
     */
    private fun correctedPercentages(values: List<Double>): List<Int> {
        if (values.isEmpty()) return emptyList()
        // NaN, infinite and negative entries count as 0. This also covers NaN element averages.
        val clipped = values.map { if (it.isFinite()) it.coerceAtLeast(0.0) else 0.0 }
        val total = clipped.sum()
        if (total <= 0.0) return List(values.size) { 0 }
        val rounded = clipped.map { (it / total * 100.0).roundToInt() }.toMutableList()
        // The rounding remainder goes to the largest share so the parts add up to 100.
        val index = clipped.indices.maxByOrNull { clipped[it] } ?: rounded.lastIndex
        // Example: 33.4, 33.3, 33.3 round to 33, 33, 33, which sum to 99. The first entry becomes
        // 34, giving a total of 100.
        rounded[index] = (rounded[index] + 100 - rounded.sum()).coerceIn(0, 100)
        return rounded
    }

    private fun namedPercentages(names: List<String>, values: List<Double>): List<NamedScore> =
        namesWithValues(names, correctedPercentages(values))

    private fun namesWithValues(names: List<String>, values: List<Int>): List<NamedScore> =
        names.zip(values).map { (name, value) -> NamedScore(name, value) }

    /**
     * Names with no matching score are skipped. If none match, averaging the empty list gives NaN,
     * which correctedPercentages later treats as 0.
     */
    private fun average(scores: List<NamedScore>, vararg names: String): Double =
        names.mapNotNull { name -> scores.firstOrNull { it.name == name }?.value }.average()

    /**
     * Clamps to 0..100 and then rounds half up. For example, 104.2 becomes 100 and 49.5 becomes
     * 50.
     */
    private fun score(value: Double): Int = value.coerceIn(0.0, 100.0).roundToInt()

    /**
     * Linear model that estimates the five core indices from the same transformed and scaled
     * features that ReferenceModel uses for distance.
     */
    private object CoreModel {
        // These per-feature divisors are applied after ReferenceModel.transformed and equal
        // ReferenceModel's own scales. The array must keep one entry per feature, 13 in all.
        private val scales = doubleArrayOf(
            20.0, 1.2, 35.0, 25.0, 15.0, 1.5, 30.0, 30.0, 15.0, 1.2, 180.0, 30.0, 150.0,
        )
        private val intercept = doubleArrayOf(
            50.75707553483744,
            37.727373132526154,
            40.53030233556068,
            22.669223531070937,
            41.698070928009045,
        )
        // Indexed as coefficients[feature][output]. The 13 rows follow the order of features(),
        // and the 5 columns give core[0..4].
        private val coefficients = arrayOf(
            doubleArrayOf(-1.7938429746987434, -4.818417964547356, -3.4591851590762523, -4.003369858179854, -2.523358159242066),
            doubleArrayOf(-9.584131649285867, -6.454048943757031, -7.386925557427804, -6.59502421481609, -6.590621212477126),
            doubleArrayOf(8.330742478464204, 2.444486032735436, 4.914663110850471, 2.39163111056094, 6.514115539691713),
            doubleArrayOf(7.031767739817166, 5.296281463346028, 6.509693242354897, 4.630228404776795, 8.764806336413821),
            doubleArrayOf(4.422212838451722, -2.5600015622926255, 0.8709395613380094, -1.941833824928404, 3.4959022668377555),
            doubleArrayOf(5.064518131236036, 9.273817183980256, 7.105619428161434, 9.991815960945615, 4.733102684887405),
            doubleArrayOf(0.9209923934807749, -3.1655463524830094, -2.2933417806368666, -2.9380077838027416, -4.333208601949618),
            doubleArrayOf(-0.2379325958824496, 3.4762540055732325, 2.5660222128241164, 3.3325934605065655, 3.7363664369643503),
            doubleArrayOf(-1.3661195951839316, -0.6214153061880004, -0.5453608643968203, -0.7891713534445051, 1.193684329905837),
            doubleArrayOf(0.11235522212419387, 6.74276175379943, 3.1859581397736028, 6.708518940083449, -0.36518094320174277),
            doubleArrayOf(3.580600662534303, 2.762473151060834, 2.6321461476014756, 3.9065047595504274, 0.6058016193014883),
            doubleArrayOf(-11.08625342071973, -8.30586507376889, -7.822547009847856, -5.226541676947241, -5.8900072508526025),
            doubleArrayOf(4.76184210279908, 1.0521220395535638, 3.687031189455306, 1.8735151305243856, 6.60634739498586),
        )

        // Each output is the intercept plus the sum of scaled feature times coefficient, clamped
        // to 0..100. For example, a heart rate of 80 scales to 80 / 20 = 4 and adds 4 × -1.79 ≈
        // -7.2 to output 0.
        fun evaluate(result: HrvResult): DoubleArray {
            val x = ReferenceModel.features(result)
            val scaled = DoubleArray(x.size) { i -> ReferenceModel.transformed(i, x[i]) / scales[i] }
            return DoubleArray(intercept.size) { output ->
                (intercept[output] + scaled.indices.sumOf { feature -> scaled[feature] * coefficients[feature][output] })
                    .coerceIn(0.0, 100.0)
            }
        }
    }

    /**
     * Finds the reference recordings nearest to a measurement and derives the output vector and
     * the reliability from them.
     */
    private object ReferenceModel {
        /**
         * features holds the 13 raw, untransformed values in the order of features(). output holds
         * the 31 report slots. id serves only as a label.
         */
        private data class Anchor(
            val id: String,
            val features: DoubleArray,
            val output: DoubleArray,
        )

        /**
         * Divisors that put each transformed feature on a comparable scale for distance. A
         * heart-rate difference of 20 counts as 1.0.
         */
        private val scales = doubleArrayOf(
            20.0, 1.2, 35.0, 25.0, 15.0, 1.5, 30.0, 30.0, 15.0, 1.2, 180.0, 30.0, 150.0,
        )
        /**
         * The 21 reference recordings. ranked calls first() on the sorted list, so the table must
         * never be empty.
         */
        private val anchors = listOf(
            Anchor(
                "24012017112258",
                doubleArrayOf(89.2348489814, 1054.50693374, 8.96466042051, 4.320887412, 0.0, 73.0973065622, 77.6204761342, 15.4860646384, 6.8934592274, 2.24648672424, 640.0, 74.2372881356, 55.0),
                doubleArrayOf(1.0, 1.0, 1.0, 1.0, 1.0, 0.0, 1.0, 14.0, 9.0, 2.0, 0.0, 0.0, 100.0, 64.3616467158, 26.0184149356, 3.69137258456, 3.31120122398, 2.61736454003, 1.0, 1.0, 1.5, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0),
            ),
            Anchor(
                "24012017113207",
                doubleArrayOf(82.8823696952, 652.947477833, 11.9460443091, 8.45515553804, 0.343642611684, 133.970101124, 35.4316490867, 51.8742399397, 12.6941109736, 4.08648073487, 720.0, 67.6975945017, 72.0),
                doubleArrayOf(3.0, 9.0, 8.0, 3.0, 1.0, 13.0, 8.0, 12.0, 44.0, 1.0, 0.0, 0.0, 100.0, 43.7596529828, 11.1093652363, 18.0964260003, 21.6481293015, 5.38642647908, 13.0, 22.0, 1.5, 3.0, 2.0, 15.0, 25.0, 3.0, 16.0, 17.0, 8.0, 11.0, 6.0),
            ),
            Anchor(
                "24012017114244",
                doubleArrayOf(115.633370353, 370.392319545, 26.4742181881, 7.72618130457, 0.0, 466.475412008, 60.3646841271, 36.8248829152, 2.81043295771, 13.1029216741, 520.0, 50.8474576271, 132.0),
                doubleArrayOf(19.0, 22.0, 22.0, 15.0, 48.0, 24.0, 24.0, 8.0, 65.0, 1.40740740741, 0.0, 9.9173553719, 90.0826446281, 71.4927952166, 5.68231255765, 18.7176185054, 2.0228946937, 2.08437902665, 25.0, 21.0, 3.0, 17.0, 13.0, 41.0, 48.0, 45.0, 23.0, 14.0, 28.0, 34.0, 19.0),
            ),
            Anchor(
                "24012017115200",
                doubleArrayOf(87.8803323222, 345.014131779, 29.8224473671, 7.55320113976, 0.0, 584.584775355, 55.6094201586, 41.5959534307, 2.79462641073, 14.8842626231, 680.0, 59.1216216216, 126.0),
                doubleArrayOf(26.0, 42.0, 48.0, 10.0, 38.0, 30.0, 48.0, 3.0, 79.0, 0.975, 2.05761316872, 29.2181069959, 68.7242798354, 62.9026498518, 22.853996632, 10.7139368643, 2.65867343739, 0.87074321455, 46.0, 51.0, 4.5, 12.0, 32.0, 42.0, 59.0, 69.0, 52.0, 68.0, 63.0, 50.0, 31.0),
            ),
            Anchor(
                "24012017120231",
                doubleArrayOf(76.2832111847, 214.397051751, 28.0972662562, 13.6851834688, 0.0, 747.270930779, 55.6095572822, 38.5420192495, 5.84842346831, 6.59015535696, 760.0, 50.5119453925, 155.0),
                doubleArrayOf(33.0, 45.0, 52.0, 29.0, 23.0, 35.0, 49.0, 0.0, 92.0, 0.916666666667, 3.33333333333, 35.4166666667, 61.25, 41.8649927826, 21.6180868944, 20.1139342141, 12.5270060387, 3.87598007009, 48.0, 49.0, 4.5, 22.0, 37.0, 58.0, 70.0, 62.0, 63.0, 44.0, 48.0, 53.0, 40.0),
            ),
            Anchor(
                "24012017121216",
                doubleArrayOf(73.0434353446, 192.320106731, 32.8267622227, 13.1102237243, 0.337837837838, 1092.56644657, 52.9369200267, 44.4680404989, 2.59503947445, 17.13578577, 800.0, 48.3108108108, 157.0),
                doubleArrayOf(41.0, 63.0, 59.0, 38.0, 31.0, 49.0, 63.0, -3.0, 130.0, 1.03125, 27.9835390947, 59.670781893, 12.3456790123, 37.4635653717, 22.6105745619, 22.8724561806, 14.8021141762, 2.25128970962, 64.0, 50.0, 15.0, 40.0, 49.0, 72.0, 73.0, 68.0, 63.0, 58.0, 63.0, 64.0, 50.0),
            ),
            Anchor(
                "24012017122221",
                doubleArrayOf(86.2263466123, 150.303774665, 38.2242698556, 27.5587168916, 5.80204778157, 1405.94070015, 29.1397993603, 55.9660884322, 14.8941122074, 3.75759814702, 680.0, 38.2252559727, 187.0),
                doubleArrayOf(51.0, 61.0, 64.0, 61.0, 53.0, 65.0, 57.0, -7.0, 190.0, 1.04301075269, 61.6666666667, 38.3333333333, 0.0, 30.4501775072, 10.6701312995, 11.7302637186, 24.5982400495, 22.5511874253, 65.0, 63.0, 40.5, 54.0, 64.0, 71.0, 67.0, 68.0, 66.0, 64.0, 62.0, 51.0, 59.0),
            ),
            Anchor(
                "24012017123251",
                doubleArrayOf(71.5070164735, 103.664954866, 44.4488890258, 35.8733025468, 19.1126279863, 1782.62983807, 9.64923363663, 68.066028196, 22.2847381673, 3.0543786373, 800.0, 35.4948805461, 214.0),
                doubleArrayOf(67.0, 68.0, 65.0, 69.0, 51.0, 73.0, 65.0, -10.0, 232.0, 1.07142857143, 71.25, 28.75, 0.0, 17.9855194366, 6.32643413028, 7.68553915814, 40.0374617336, 27.9650455414, 63.0, 73.0, 48.0, 52.0, 65.0, 84.0, 75.0, 61.0, 75.0, 68.0, 74.0, 60.0, 67.0),
            ),
            Anchor(
                "24012017124228",
                doubleArrayOf(69.4008782936, 42.4861778301, 64.5502621229, 42.1128626108, 21.6949152542, 3358.90877207, 36.1694188692, 43.3754904568, 20.455090674, 2.12052301054, 880.0, 20.3389830508, 272.0),
                doubleArrayOf(98.0, 73.0, 76.0, 81.0, 75.0, 81.0, 71.0, -15.0, 274.0, 0.851351351351, 82.6446280992, 17.3553719008, 0.0, 54.2620243314, 10.8517014774, 8.20764849892, 13.2028838086, 13.4757418836, 71.0, 79.0, 81.0, 75.0, 85.0, 93.0, 85.0, 73.0, 71.0, 77.0, 79.0, 67.0, 82.0),
            ),
            Anchor(
                "24012017125233",
                doubleArrayOf(75.5920088448, 47.2657362406, 68.9499302245, 33.2093370644, 7.8231292517, 4710.51105273, 37.0433916946, 58.0653757378, 4.89123256765, 11.8713176964, 760.0, 21.768707483, 303.0),
                doubleArrayOf(96.0, 89.0, 87.0, 86.0, 89.0, 85.0, 85.0, -18.0, 304.0, 1.20289855072, 94.6058091286, 5.39419087137, 0.0, 27.5659808948, 18.2246239967, 25.2462033129, 21.4023854293, 7.56080636628, 74.0, 90.0, 75.0, 72.0, 89.0, 98.0, 98.0, 85.0, 98.0, 83.0, 88.0, 90.0, 90.0),
            ),
            Anchor(
                "24012017130236",
                doubleArrayOf(67.8932245806, 31.8739947432, 83.9077643836, 41.5833870938, 23.8907849829, 7193.42074828, 9.40075798315, 88.4202673838, 2.17897463302, 40.5788420131, 800.0, 17.747440273, 348.0),
                doubleArrayOf(100.0, 100.0, 100.0, 100.0, 95.0, 100.0, 100.0, -21.0, 500.0, 1.18340611354, 100.0, 0.0, 0.0, 6.34976124747, 5.27035795164, 17.1414563434, 61.007449261, 10.2309751965, 100.0, 100.0, 96.0, 93.0, 100.0, 100.0, 100.0, 96.0, 100.0, 100.0, 100.0, 100.0, 100.0),
            ),
            Anchor(
                "28072026155003",
                doubleArrayOf(85.1682290531, 156.148921457, 37.5841811993, 21.9633100033, 1.70648464164, 1380.91329622, 46.2563564164, 39.3209710396, 14.422672544, 2.72633043007, 680.0, 38.2252559727, 180.0),
                doubleArrayOf(50.0, 60.0, 56.0, 46.0, 51.0, 61.0, 60.0, 4.0, 164.0, 0.929411764706, 19.5833333333, 75.8333333333, 4.58333333333, 33.397051615, 31.3756720814, 11.2463390844, 14.3257611401, 9.65517607907, 70.0, 59.0, 40.5, 60.0, 65.0, 67.0, 49.0, 70.0, 64.0, 65.0, 57.0, 70.0, 53.0),
            ),
            Anchor(
                "19082026160053",
                doubleArrayOf(82.457420694, 108.184063637, 43.6311389965, 25.7953081756, 4.48275862069, 1768.87301027, 52.4725281701, 31.4525860235, 16.0748858064, 1.95662889318, 720.0, 30.6896551724, 197.0),
                doubleArrayOf(68.0, 57.0, 52.0, 46.0, 59.0, 54.0, 57.0, 3.0, 146.0, 0.972972972973, 29.5358649789, 48.1012658228, 22.3628691983, 65.0603149767, 10.2471869421, 5.94894858391, 12.3507101351, 6.39283936225, 51.0, 64.0, 49.5, 48.0, 62.0, 71.0, 64.0, 63.0, 71.0, 58.0, 52.0, 59.0, 56.0),
            ),
            Anchor(
                "19082026160551",
                doubleArrayOf(82.7726963489, 171.132210706, 35.1688472067, 18.7032349224, 0.684931506849, 1169.73237753, 72.1606638513, 14.9033411086, 12.9359950401, 1.15208308773, 720.0, 46.5753424658, 189.0),
                doubleArrayOf(41.0, 27.0, 30.0, 30.0, 45.0, 42.0, 25.0, 9.0, 107.0, 0.981481481481, 0.0, 54.3933054393, 45.6066945607, 74.1931586008, 13.0011601706, 2.99659875569, 5.60082712933, 4.2082553436, 39.0, 35.0, 19.5, 37.0, 26.0, 34.0, 45.0, 33.0, 30.0, 30.0, 45.0, 29.0, 32.0),
            ),
            Anchor(
                "21082026230840",
                doubleArrayOf(87.477821654, 244.364944383, 27.4570424713, 13.8918318877, 0.0, 720.864487586, 66.2008454661, 24.4397287636, 9.35942577033, 2.61124233081, 680.0, 50.8474576271, 153.0),
                doubleArrayOf(28.0, 26.0, 30.0, 20.0, 31.0, 33.0, 26.0, 11.0, 87.0, 0.891304347826, 0.0, 21.0743801653, 78.9256198347, 64.5365475991, 14.8004019067, 10.3927775578, 1.67886997621, 8.5914029601, 28.0, 37.0, 13.5, 24.0, 43.0, 56.0, 33.0, 36.0, 31.0, 44.0, 39.0, 50.0, 26.0),
            ),
            Anchor(
                "21082026232407",
                doubleArrayOf(84.2943108533, 199.143843379, 32.3010740817, 18.2908390874, 0.682593856655, 1010.53715848, 54.6641289278, 34.5623291157, 10.7735419566, 3.20807486108, 680.0, 41.9795221843, 155.0),
                doubleArrayOf(41.0, 45.0, 38.0, 33.0, 41.0, 39.0, 47.0, 8.0, 102.0, 0.672131147541, 3.33333333333, 60.8333333333, 35.8333333333, 58.465014385, 14.2751109797, 9.82123797831, 4.09454447357, 13.3440921834, 37.0, 56.0, 22.5, 31.0, 44.0, 65.0, 46.0, 48.0, 47.0, 36.0, 60.0, 46.0, 39.0),
            ),
            Anchor(
                "22082026004812",
                doubleArrayOf(87.8626583702, 294.495950283, 24.933362014, 11.477643546, 0.0, 608.445936325, 64.5739154518, 25.5747465826, 9.85133796562, 2.59606833831, 640.0, 50.5119453925, 134.0),
                doubleArrayOf(23.0, 14.0, 14.0, 12.0, 24.0, 22.0, 15.0, 13.0, 63.0, 0.75, 0.0, 6.66666666667, 93.3333333333, 70.5450036599, 13.5923376455, 5.51706652484, 5.542940348, 4.80265182176, 25.0, 22.0, 7.5, 12.0, 25.0, 23.0, 24.0, 27.0, 17.0, 24.0, 34.0, 27.0, 16.0),
            ),
            Anchor(
                "22082026005545",
                doubleArrayOf(86.0210801084, 362.742630402, 21.8629348246, 14.2837047524, 0.0, 456.236094408, 54.1704752693, 25.8950747733, 19.9344499574, 1.2990112508, 680.0, 67.5862068966, 137.0),
                doubleArrayOf(13.0, 15.0, 18.0, 20.0, 16.0, 32.0, 15.0, 13.0, 85.0, 0.734693877551, 0.0, 6.75105485232, 93.2489451477, 52.4097829299, 26.046115258, 6.64931339983, 10.5568264231, 4.33796198914, 42.0, 34.0, 15.0, 22.0, 29.0, 28.0, 25.0, 21.0, 15.0, 15.0, 21.0, 18.0, 16.0),
            ),
            Anchor(
                "22082026021023",
                doubleArrayOf(87.4187763135, 254.427030328, 28.3715705166, 14.8840425363, 0.692041522491, 761.041732997, 42.4306131484, 48.1798973701, 9.38948948156, 5.13125846349, 680.0, 49.8269896194, 144.0),
                doubleArrayOf(30.0, 41.0, 50.0, 31.0, 33.0, 43.0, 42.0, 8.0, 110.0, 0.896551724138, 0.0, 50.8474576271, 49.1525423729, 35.6981346894, 20.9027905123, 12.6081180144, 20.8144503343, 9.97650644944, 43.0, 46.0, 18.0, 37.0, 49.0, 59.0, 40.0, 51.0, 43.0, 38.0, 60.0, 42.0, 38.0),
            ),
            Anchor(
                "22082026032112",
                doubleArrayOf(77.1014773382, 318.195904325, 24.1466604293, 17.8046868226, 0.342465753425, 549.4574476, 51.2401808412, 18.4438473078, 30.315971851, 0.608387136602, 760.0, 55.1369863014, 114.0),
                doubleArrayOf(25.0, 18.0, 20.0, 27.0, 16.0, 41.0, 15.0, 12.0, 106.0, 0.892857142857, 0.0, 40.5857740586, 59.4142259414, 61.8634349773, 16.4338885037, 7.84728258164, 6.36922601736, 7.48616792006, 31.0, 31.0, 19.5, 28.0, 31.0, 16.0, 30.0, 27.0, 34.0, 22.0, 17.0, 31.0, 22.0),
            ),
            Anchor(
                "22082026135138",
                doubleArrayOf(79.3152894784, 113.383092313, 43.0257140034, 33.8804420535, 13.8983050847, 1648.10481122, 49.2023175097, 23.1312994859, 27.6663830044, 0.836079637957, 720.0, 35.593220339, 218.0),
                doubleArrayOf(60.0, 48.0, 49.0, 56.0, 55.0, 56.0, 46.0, 3.0, 150.0, 0.612903225806, 3.71900826446, 92.9752066116, 3.30578512397, 58.1900163067, 21.9515364935, 9.0953988215, 8.24126355148, 2.52178482682, 56.0, 46.0, 45.0, 41.0, 48.0, 41.0, 50.0, 40.0, 46.0, 42.0, 47.0, 49.0, 54.0),
            ),
        )
        /**
         * Matched to anchors by position, one value per anchor. Adding, removing or reordering an
         * anchor requires the same change here.
         */
        private val referenceReliabilities = doubleArrayOf(
            100.0, 100.0, 85.544776547, 65.867968489, 66.442982397, 60.19451805, 98.20139461,
            92.306458869, 79.294160983, 96.492235185, 100.0, 76.57379435, 62.579288399,
            95.014052699, 84.092222558, 74.274296524, 97.811150612, 85.353439471,
            75.200191801, 100.0, 91.126819956,
        )

        /**
         * A near-exact match (distance at most 0.33) returns that anchor's output unchanged,
         * including its own core slots. Otherwise the four nearest anchors are blended and the
         * core slots come from CoreModel.
         */
        fun evaluate(result: HrvResult): DoubleArray {
            val ranked = ranked(result)
            // copyOf keeps callers from altering the shared anchor table through the returned
            // array.
            if (ranked.first().second <= 0.33) return ranked.first().first.output.copyOf()
            val selected = ranked.take(4)
            // Inverse cube of the distance, softened by 0.002. For example, distance 0.5 gives 1 /
            // 0.127 ≈ 7.87 and distance 1.0 gives ≈ 0.998, so the nearer anchor dominates about
            // eightfold.
            val weights = selected.map { 1.0 / (it.second.pow(3) + 0.002) }
            // The floor keeps the division finite, though with four positive weights the sum is
            // well above it.
            val weightSum = weights.sum().coerceAtLeast(1e-9)
            val output = DoubleArray(anchors.first().output.size) { index ->
                selected.indices.sumOf { anchor -> selected[anchor].first.output[index] * weights[anchor] } / weightSum
            }
            // CoreModel's column order differs from the slot order: column 2 goes to FSI, column 3
            // to PSI and column 4 to API.
            val core = CoreModel.evaluate(result)
            output[VRI] = core[0]
            output[NRI] = core[1]
            output[FSI] = core[2]
            output[PSI] = core[3]
            output[API] = core[4]
            return output
        }

        /**
         * Uses the same nearest-match rule and inverse-cube weighting as evaluate, but blends
         * per-anchor reliability values instead of output vectors.
         */
        fun reliability(result: HrvResult): Double {
            val ranked = ranked(result)
            // indexOf finds the same Anchor instance that ranked returned, giving its position in
            // referenceReliabilities.
            val refined = anchors.indexOf(ranked.first().first)
            if (ranked.first().second <= 0.33) return referenceReliabilities[refined]
            val selected = ranked.take(4)
            val weights = selected.map { 1.0 / (it.second.pow(3) + 0.002) }
            val weightSum = weights.sum().coerceAtLeast(1e-9)
            // The blend is a weighted mean, so the result lies between the smallest and largest
            // reliability of the four selected anchors.
            return selected.indices.sumOf { anchor ->
                val index = anchors.indexOf(selected[anchor].first)
                referenceReliabilities[index] * weights[anchor]
            } / weightSum
        }

        /**
         * Pairs every anchor with its distance to the measurement, sorted from nearest to
         * farthest.
         */
        private fun ranked(result: HrvResult): List<Pair<Anchor, Double>> {
            val x = features(result)
            return anchors.map { anchor -> anchor to distance(x, anchor.features) }.sortedBy { it.second }
        }

        /**
         * The order here defines feature indices 0..12 for scales, coefficients, the log rule in
         * transformed and every anchor's feature array. Reordering it breaks all of them.
         */
        fun features(result: HrvResult): DoubleArray = doubleArrayOf(
            result.heartRateBpm,
            result.tensionIndex,
            result.sdnnMs,
            result.rmssdMs,
            result.pnn50Percent,
            result.totalPower,
            percent(result.vlfPower, result),
            percent(result.lfPower, result),
            percent(result.hfPower, result),
            result.lfHfRatio,
            result.modeMs,
            result.amplitudeOfModePercent,
            result.variationRangeMs,
        )

        /**
         * Euclidean distance in transformed and scaled space. For example, if only heart rate
         * differs, by 10 bpm, the distance is 10 / 20 = 0.5.
         */
        private fun distance(a: DoubleArray, b: DoubleArray): Double =
            a.indices.sumOf { i -> ((transformed(i, a[i]) - transformed(i, b[i])) / scales[i]).pow(2) }.pow(0.5)

        /**
         * Indices 1, 5 and 9 (tension index, total power and LF/HF ratio) are compared on a log
         * scale. The 0.001 floor keeps the logarithm finite for zero or negative input. Other
         * non-finite values become 0.
         */
        fun transformed(index: Int, value: Double): Double = when (index) {
            1, 5, 9 -> ln(value.coerceAtLeast(0.001))
            else -> if (value.isFinite()) value else 0.0
        }

        /**
         * Share of one band in the VLF+LF+HF sum. Negative power counts as 0, and the denominator
         * has a floor of 1.0, so all-zero powers give 0 rather than NaN.
         */
        private fun percent(power: Double, result: HrvResult): Double {
            val total = (result.vlfPower + result.lfPower + result.hfPower).coerceAtLeast(1.0)
            return power.coerceAtLeast(0.0) / total * 100.0
        }
    }
}
