package com.nortatra.biomatrixscan.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** Users and their measurements; BioMatrixDao_Impl carries the SQL of each member. */
@Dao
interface BioMatrixDao {
    @Insert
    suspend fun insertUser(user: UserEntity): Long

    @Insert
    suspend fun insertMeasurement(measurement: MeasurementEntity): Long

    @Delete
    suspend fun deleteUser(user: UserEntity)

    @Delete
    suspend fun deleteMeasurement(measurement: MeasurementEntity)

    @Update
    suspend fun updateUser(user: UserEntity)

    @Update
    suspend fun updateMeasurement(measurement: MeasurementEntity)

    @Query("SELECT * FROM users ORDER BY fullName COLLATE NOCASE")
    fun observeUsers(): Flow<List<UserEntity>>

    @Query("SELECT * FROM users WHERE id = ?")
    suspend fun getUser(id: Long): UserEntity?

    @Query("SELECT * FROM users WHERE cloudUuid = ? LIMIT 1")
    suspend fun getUserByCloudUuid(cloudUuid: String): UserEntity?

    @Query("SELECT * FROM measurements WHERE id = ?")
    suspend fun getMeasurement(id: Long): MeasurementEntity?

    @Query("SELECT * FROM measurements WHERE cloudCenterId = ? AND cloudId = ? LIMIT 1")
    suspend fun getMeasurementByCloudId(centerId: String, cloudId: String): MeasurementEntity?

    @Query("SELECT * FROM measurements WHERE userId = ? ORDER BY startedAtEpochMs ASC")
    suspend fun getMeasurementsForUser(userId: Long): List<MeasurementEntity>

    @Query(
        """
        SELECT id, userId, startedAtEpochMs, durationMs, rrIntervals,
               totalRr, acceptedRr, heartRateBpm, meanRrMs, minRrMs, maxRrMs,
               sdnnMs, rmssdMs, pnn50Percent, modeMs, amplitudeOfModePercent,
               variationRangeMs, vegetativeBalanceIndex, vegetativeHeartRhythmIndex,
               regulationAdequacyIndicator, tensionIndex, vlfPower, lfPower, hfPower,
               totalPower, lfHfRatio, reliabilityPercent,
               vri, nri, fsi, psi, api, biologicalAge, reportSnapshot
        FROM measurements
        WHERE userId = ?
        ORDER BY startedAtEpochMs ASC, id ASC
        """
    )
    suspend fun getMeasurementComparisonsForUser(userId: Long): List<MeasurementComparisonProjection>

    @Query(
        """
        SELECT measurements.id, measurements.userId, users.fullName,
               measurements.startedAtEpochMs, measurements.durationMs,
               measurements.heartRateBpm, measurements.reliabilityPercent,
               measurements.fsi, measurements.cloudId
        FROM measurements
        INNER JOIN users ON users.id = measurements.userId
        WHERE measurements.userId = ?
        ORDER BY measurements.startedAtEpochMs DESC
        """
    )
    fun observeMeasurementsForUser(userId: Long): Flow<List<MeasurementSummary>>

    @Query(
        """
        SELECT measurements.id, measurements.userId, users.fullName,
               measurements.startedAtEpochMs, measurements.durationMs,
               measurements.heartRateBpm, measurements.reliabilityPercent,
               measurements.fsi, measurements.cloudId
        FROM measurements
        INNER JOIN users ON users.id = measurements.userId
        ORDER BY measurements.startedAtEpochMs DESC
        LIMIT ?
        """
    )
    fun observeRecentMeasurements(limit: Int): Flow<List<MeasurementSummary>>
}
