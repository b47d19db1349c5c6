/*
 * Defines the Room row for one stored measurement and two helpers that turn a row back into
 * analysis values. toHrvResult copies the stored HRV metric columns into an HrvResult.
 * persistedCoreOrAnalyze uses that copy only when the stored core indices are incomplete and no
 * analysis was supplied. Each row belongs to a users row.
 */
package com.nortatra.biomatrixscan.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.nortatra.biomatrixscan.signal.CoreIndices
import com.nortatra.biomatrixscan.signal.HrvResult
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.signal.ReportAnalyzer
import kotlin.math.roundToInt

/**
 * Field-by-field copy of the metric columns; the raw byte blobs, transport quality, core indices,
 * biological age and cloud fields are not carried into the result.
 */
fun MeasurementEntity.toHrvResult(): HrvResult = HrvResult(
    totalRr = totalRr,
    acceptedRr = acceptedRr,
    heartRateBpm = heartRateBpm,
    meanRrMs = meanRrMs,
    minRrMs = minRrMs,
    maxRrMs = maxRrMs,
    sdnnMs = sdnnMs,
    rmssdMs = rmssdMs,
    pnn50Percent = pnn50Percent,
    modeMs = modeMs,
    amplitudeOfModePercent = amplitudeOfModePercent,
    variationRangeMs = variationRangeMs,
    vegetativeBalanceIndex = vegetativeBalanceIndex,
    vegetativeHeartRhythmIndex = vegetativeHeartRhythmIndex,
    regulationAdequacyIndicator = regulationAdequacyIndicator,
    tensionIndex = tensionIndex,
    vlfPower = vlfPower,
    lfPower = lfPower,
    hfPower = hfPower,
    totalPower = totalPower,
    lfHfRatio = lfHfRatio,
    reliabilityPercent = reliabilityPercent,
)

/**
 * Mirrors [MeasurementComparisonProjection.persistedCoreOrAnalyze] — stored indices are source of truth.
 */
fun MeasurementEntity.persistedCoreOrAnalyze(
    age: Int,
    analyzed: ReportAnalysis? = null,
): CoreIndices {
    // All five indices must be non-null; if even one is missing, none of the stored values are
    // used and the whole set comes from analysis, so a partially stored set is never mixed with
    // computed values.
    if (vri != null && nri != null && fsi != null && psi != null && api != null) {
        // Each stored Double is rounded to the nearest Int, for example 72.5 becomes 73 and 72.4
        // becomes 72.
        return CoreIndices(
            vri = vri.roundToInt(),
            nri = nri.roundToInt(),
            fsi = fsi.roundToInt(),
            psi = psi.roundToInt(),
            api = api.roundToInt(),
        )
    }
    // A caller that already holds a ReportAnalysis can pass it to skip rerunning ReportAnalyzer;
    // otherwise the stored metrics and the given age are analysed, and age matters only on this
    // path.
    val est = analyzed ?: ReportAnalyzer.analyze(toHrvResult(), age)
    return est.core
}

/**
 * Deleting a user cascades to that user's measurements. SQLite treats NULLs as distinct in a
 * unique index, so many unsynced rows with null cloudCenterId or cloudId can coexist.
 */
@Entity(
    tableName = "measurements",
    foreignKeys = [
        ForeignKey(entity = UserEntity::class, parentColumns = ["id"], childColumns = ["userId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [
        Index("userId"),
        Index("startedAtEpochMs"),
        Index("cloudRecordUuid"),
        Index(value = ["cloudCenterId", "cloudId"], unique = true),
    ],
)
/**
 * defaultValue sets the SQL column default, so a row written without these columns gets an empty
 * blob (X''), zero or an empty string.
 */
data class MeasurementEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val userId: Long,
    val startedAtEpochMs: Long,
    val durationMs: Long,
    val sampleRateHz: Int,
    val rawEcg: ByteArray,
    @ColumnInfo(defaultValue = "0")
    val ppgSampleRateHz: Int = 0,
    @ColumnInfo(defaultValue = "X''")
    val rawPpg: ByteArray = byteArrayOf(),
    @ColumnInfo(defaultValue = "X''")
    val physiologicalDynamics: ByteArray = byteArrayOf(),
    val rrIntervals: ByteArray,
    @ColumnInfo(defaultValue = "X''")
    val rrClassifications: ByteArray = byteArrayOf(),
    val totalRr: Int,
    val acceptedRr: Int,
    val heartRateBpm: Double,
    val meanRrMs: Double,
    val minRrMs: Double,
    val maxRrMs: Double,
    val sdnnMs: Double,
    val rmssdMs: Double,
    val pnn50Percent: Double,
    val modeMs: Double,
    val amplitudeOfModePercent: Double,
    val variationRangeMs: Double,
    val vegetativeBalanceIndex: Double,
    val vegetativeHeartRhythmIndex: Double,
    val regulationAdequacyIndicator: Double,
    val tensionIndex: Double,
    val vlfPower: Double,
    val lfPower: Double,
    val hfPower: Double,
    val totalPower: Double,
    val lfHfRatio: Double,
    @ColumnInfo(defaultValue = "0.0")
    val transportQualityPercent: Double = 0.0,
    val reliabilityPercent: Double,
    val vri: Double? = null,
    val nri: Double? = null,
    val fsi: Double? = null,
    val psi: Double? = null,
    val api: Double? = null,
    val biologicalAge: Int? = null,
    @ColumnInfo(defaultValue = "''")
    val cloudRecordUuid: String = "",
    val cloudId: String? = null,
    val cloudDeleteToken: String? = null,
    val cloudCenterId: String? = null,
    val cloudUploadedAtEpochMs: Long? = null,
    @ColumnInfo(defaultValue = "X''")
    val reportSnapshot: ByteArray = byteArrayOf(),
    @ColumnInfo(defaultValue = "X''")
    val dailyForecastValues: ByteArray = byteArrayOf()
)
