/*
 * Stores users and measurements in SQLite through Room and turns result rows back into UserEntity,
 * MeasurementEntity and two narrower row types, MeasurementComparisonProjection and
 * MeasurementSummary. The init block builds six statement adapters once; they hold the insert,
 * delete and update SQL and bind entity fields to numbered placeholders, and the write methods
 * hand them a connection obtained from performSuspending. Each read method prepares its own
 * SELECT, binds its arguments, steps through the rows and builds objects one column at a time.
 * One-shot reads suspend and return a value, null or a list, while the observe methods return
 * Flows that re-run their query whenever a watched table changes. The only shared state is the
 * database handle and the adapters, and none of them is reassigned after construction.
 */
package com.nortatra.biomatrixscan.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The suppressed warnings cover unchecked casts, redundant projections and deprecated or
 * removal-flagged APIs; the annotation only silences build warnings and has no effect on how any
 * query runs.
 */
@Suppress(
	"UNCHECKED_CAST",
	"DEPRECATION",
	"REDUNDANT_PROJECTION",
	"REMOVAL"
)
/**
 * Implements BioMatrixDao against one RoomDatabase. All six write methods run inside a write
 * transaction. All six one-shot reads run read-only without an explicit transaction. The three
 * observe methods return Flows that Room re-queries whenever one of the named tables is
 * invalidated.
 */
public class BioMatrixDao_Impl(
	__db: RoomDatabase,
) : BioMatrixDao {
	/**
	 * The database every call goes through. It shadows the constructor parameter of the same name
	 * and is copied from it in the init block, so it is never null and never replaced.
	 */
	private val __db: RoomDatabase

	/**
	 * Insert adapter for the users table. It is created once and reused by insertUser, so the SQL
	 * string and bind logic are not rebuilt per call.
	 */
	private val __insertAdapterOfUserEntity: EntityInsertAdapter<UserEntity>

	/**
	 * Insert adapter for the measurements table, reused by insertMeasurement; its placeholder
	 * count and bind indices must stay in step with the 47 listed columns.
	 */
	private val __insertAdapterOfMeasurementEntity: EntityInsertAdapter<MeasurementEntity>

	/**
	 * Delete adapter for users. It binds only the id, so every other field of the passed entity is
	 * ignored when choosing the row.
	 */
	private val __deleteAdapterOfUserEntity: EntityDeleteOrUpdateAdapter<UserEntity>

	/**
	 * Delete adapter for measurements. Like the user one, it matches purely on id.
	 */
	private val __deleteAdapterOfMeasurementEntity: EntityDeleteOrUpdateAdapter<MeasurementEntity>

	/**
	 * Update adapter for users. It rewrites every column of the row whose id equals the entity's
	 * id.
	 */
	private val __updateAdapterOfUserEntity: EntityDeleteOrUpdateAdapter<UserEntity>

	/**
	 * Update adapter for measurements. It rewrites all 47 columns of the matching row, including
	 * the large signal blobs, even when only one field changed.
	 */
	private val __updateAdapterOfMeasurementEntity: EntityDeleteOrUpdateAdapter<MeasurementEntity>
	/**
	 * The database is assigned first. The adapters hold only SQL text and bind code and do not
	 * refer to each other, so their relative order does not matter.
	 */
	init {
		this.__db = __db
		this.__insertAdapterOfUserEntity = object : EntityInsertAdapter<UserEntity>() {
			// nullif(?, 0) turns a bound id of 0 into NULL, which lets SQLite pick a fresh rowid;
			// for example an entity with id 0 gets the next free id, while an entity with id 42 is
			// inserted as 42 and the plain INSERT fails if row 42 already exists.
			override fun createQuery(): String = "INSERT INTO `users` (`id`,`fullName`,`birthYear`,`birthMonth`,`birthDay`,`gender`,`email`,`telephone`,`notes`,`createdAtEpochMs`,`cloudUuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

			// Placeholder n receives the nth column in the list above, so adding, removing or
			// reordering a column means renumbering every following bind call here and in the
			// update adapter.
			override fun bind(statement: SQLiteStatement, entity: UserEntity) {
				// The raw id is bound even when it is 0, because the nullif in the SQL, not this
				// code, decides whether a new key is generated.
				statement.bindLong(1, entity.id)
				statement.bindText(2, entity.fullName)
				// Int fields are widened to Long because SQLite integers are 64-bit; the widening
				// cannot lose information, and the reads narrow them back with toInt.
				statement.bindLong(3, entity.birthYear.toLong())
				statement.bindLong(4, entity.birthMonth.toLong())
				statement.bindLong(5, entity.birthDay.toLong())
				// The text columns of a user are all non-null in the entity, so each is bound
				// directly with no NULL branch.
				statement.bindText(6, entity.gender)
				statement.bindText(7, entity.email)
				statement.bindText(8, entity.telephone)
				statement.bindText(9, entity.notes)
				// The creation time is stored as a plain epoch-millisecond Long with no
				// conversion.
				statement.bindLong(10, entity.createdAtEpochMs)
				statement.bindText(11, entity.cloudUuid)
			}
		}
		// Insert adapter for measurements. Its statement lists 47 columns and 47 placeholders, and
		// the bind method fills positions 1 to 47 in the same order.
		this.__insertAdapterOfMeasurementEntity = object : EntityInsertAdapter<MeasurementEntity>() {
			// The same nullif(?, 0) rule applies: a measurement with id 0 receives a new rowid,
			// and any other id is inserted as given.
			override fun createQuery(): String = "INSERT INTO `measurements` (`id`,`userId`,`startedAtEpochMs`,`durationMs`,`sampleRateHz`,`rawEcg`,`ppgSampleRateHz`,`rawPpg`,`physiologicalDynamics`,`rrIntervals`,`rrClassifications`,`totalRr`,`acceptedRr`,`heartRateBpm`,`meanRrMs`,`minRrMs`,`maxRrMs`,`sdnnMs`,`rmssdMs`,`pnn50Percent`,`modeMs`,`amplitudeOfModePercent`,`variationRangeMs`,`vegetativeBalanceIndex`,`vegetativeHeartRhythmIndex`,`regulationAdequacyIndicator`,`tensionIndex`,`vlfPower`,`lfPower`,`hfPower`,`totalPower`,`lfHfRatio`,`transportQualityPercent`,`reliabilityPercent`,`vri`,`nri`,`fsi`,`psi`,`api`,`biologicalAge`,`cloudRecordUuid`,`cloudId`,`cloudDeleteToken`,`cloudCenterId`,`cloudUploadedAtEpochMs`,`reportSnapshot`,`dailyForecastValues`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

			override fun bind(statement: SQLiteStatement, entity: MeasurementEntity) {
				// Position 1 is the id that nullif may turn into NULL. Position 2 is the owning
				// user's id, bound unchanged.
				statement.bindLong(1, entity.id)
				statement.bindLong(2, entity.userId)
				statement.bindLong(3, entity.startedAtEpochMs)
				statement.bindLong(4, entity.durationMs)
				// Both sample rates are Int fields widened to Long for binding.
				statement.bindLong(5, entity.sampleRateHz.toLong())
				// The ECG, PPG, dynamics and RR arrays are bound as raw byte blobs. Any encoding
				// of their contents happens outside this class.
				statement.bindBlob(6, entity.rawEcg)
				statement.bindLong(7, entity.ppgSampleRateHz.toLong())
				statement.bindBlob(8, entity.rawPpg)
				statement.bindBlob(9, entity.physiologicalDynamics)
				statement.bindBlob(10, entity.rrIntervals)
				statement.bindBlob(11, entity.rrClassifications)
				// RR counts are Ints widened to Long, like the sample rates.
				statement.bindLong(12, entity.totalRr.toLong())
				statement.bindLong(13, entity.acceptedRr.toLong())
				// Positions 14 to 34 are non-null Doubles stored as REAL values, in the exact
				// order of the column list.
				statement.bindDouble(14, entity.heartRateBpm)
				statement.bindDouble(15, entity.meanRrMs)
				statement.bindDouble(16, entity.minRrMs)
				statement.bindDouble(17, entity.maxRrMs)
				statement.bindDouble(18, entity.sdnnMs)
				statement.bindDouble(19, entity.rmssdMs)
				statement.bindDouble(20, entity.pnn50Percent)
				statement.bindDouble(21, entity.modeMs)
				statement.bindDouble(22, entity.amplitudeOfModePercent)
				statement.bindDouble(23, entity.variationRangeMs)
				statement.bindDouble(24, entity.vegetativeBalanceIndex)
				statement.bindDouble(25, entity.vegetativeHeartRhythmIndex)
				statement.bindDouble(26, entity.regulationAdequacyIndicator)
				statement.bindDouble(27, entity.tensionIndex)
				statement.bindDouble(28, entity.vlfPower)
				statement.bindDouble(29, entity.lfPower)
				statement.bindDouble(30, entity.hfPower)
				statement.bindDouble(31, entity.totalPower)
				statement.bindDouble(32, entity.lfHfRatio)
				statement.bindDouble(33, entity.transportQualityPercent)
				statement.bindDouble(34, entity.reliabilityPercent)
				// Each nullable value is read into a local once, so the null test and the bind
				// call see the same value. A null is stored as SQL NULL rather than as zero, which
				// keeps "not computed" distinguishable from 0.0.
				val _tmpVri: Double? = entity.vri
				if (_tmpVri == null) {
					statement.bindNull(35)
				} else {
					statement.bindDouble(35, _tmpVri)
				}
				val _tmpNri: Double? = entity.nri
				if (_tmpNri == null) {
					statement.bindNull(36)
				} else {
					statement.bindDouble(36, _tmpNri)
				}
				val _tmpFsi: Double? = entity.fsi
				if (_tmpFsi == null) {
					statement.bindNull(37)
				} else {
					statement.bindDouble(37, _tmpFsi)
				}
				val _tmpPsi: Double? = entity.psi
				if (_tmpPsi == null) {
					statement.bindNull(38)
				} else {
					statement.bindDouble(38, _tmpPsi)
				}
				val _tmpApi: Double? = entity.api
				if (_tmpApi == null) {
					statement.bindNull(39)
				} else {
					statement.bindDouble(39, _tmpApi)
				}
				// The nullable Int biologicalAge follows the same NULL-or-value pattern and is
				// widened to Long when present.
				val _tmpBiologicalAge: Int? = entity.biologicalAge
				if (_tmpBiologicalAge == null) {
					statement.bindNull(40)
				} else {
					statement.bindLong(40, _tmpBiologicalAge.toLong())
				}
				// cloudRecordUuid is non-null in the entity and is always bound as text, unlike
				// the four cloud fields after it.
				statement.bindText(41, entity.cloudRecordUuid)
				// cloudId, cloudDeleteToken and cloudCenterId are each stored as NULL when absent,
				// so rows without them never satisfy an equality lookup such as
				// getMeasurementByCloudId.
				val _tmpCloudId: String? = entity.cloudId
				if (_tmpCloudId == null) {
					statement.bindNull(42)
				} else {
					statement.bindText(42, _tmpCloudId)
				}
				val _tmpCloudDeleteToken: String? = entity.cloudDeleteToken
				if (_tmpCloudDeleteToken == null) {
					statement.bindNull(43)
				} else {
					statement.bindText(43, _tmpCloudDeleteToken)
				}
				val _tmpCloudCenterId: String? = entity.cloudCenterId
				if (_tmpCloudCenterId == null) {
					statement.bindNull(44)
				} else {
					statement.bindText(44, _tmpCloudCenterId)
				}
				// The upload time is a nullable Long. NULL means no upload time has been recorded,
				// not time zero.
				val _tmpCloudUploadedAtEpochMs: Long? = entity.cloudUploadedAtEpochMs
				if (_tmpCloudUploadedAtEpochMs == null) {
					statement.bindNull(45)
				} else {
					statement.bindLong(45, _tmpCloudUploadedAtEpochMs)
				}
				// The last two positions are non-null blobs, bound unconditionally.
				statement.bindBlob(46, entity.reportSnapshot)
				statement.bindBlob(47, entity.dailyForecastValues)
			}
		}
		// Delete adapter for users, keyed on id only: an entity with id 7 deletes row 7 whatever
		// its other fields contain, and an id with no row deletes nothing.
		this.__deleteAdapterOfUserEntity = object : EntityDeleteOrUpdateAdapter<UserEntity>() {
			override fun createQuery(): String = "DELETE FROM `users` WHERE `id` = ?"

			override fun bind(statement: SQLiteStatement, entity: UserEntity) {
				// The single placeholder receives the entity's id.
				statement.bindLong(1, entity.id)
			}
		}
		// Delete adapter for measurements, keyed on id in the same way as the user one.
		this.__deleteAdapterOfMeasurementEntity = object :
				EntityDeleteOrUpdateAdapter<MeasurementEntity>() {
			override fun createQuery(): String = "DELETE FROM `measurements` WHERE `id` = ?"

			override fun bind(statement: SQLiteStatement, entity: MeasurementEntity) {
				statement.bindLong(1, entity.id)
			}
		}
		// UPDATE OR ABORT stops and undoes this one statement when a constraint is violated. SET
		// id = ? and WHERE id = ? both receive the entity's id, so the key itself never moves.
		this.__updateAdapterOfUserEntity = object : EntityDeleteOrUpdateAdapter<UserEntity>() {
			override fun createQuery(): String = "UPDATE OR ABORT `users` SET `id` = ?,`fullName` = ?,`birthYear` = ?,`birthMonth` = ?,`birthDay` = ?,`gender` = ?,`email` = ?,`telephone` = ?,`notes` = ?,`createdAtEpochMs` = ?,`cloudUuid` = ? WHERE `id` = ?"

			// The statement has 12 placeholders: 11 SET values in column order, then the WHERE key
			// at position 12.
			override fun bind(statement: SQLiteStatement, entity: UserEntity) {
				statement.bindLong(1, entity.id)
				statement.bindText(2, entity.fullName)
				statement.bindLong(3, entity.birthYear.toLong())
				statement.bindLong(4, entity.birthMonth.toLong())
				statement.bindLong(5, entity.birthDay.toLong())
				statement.bindText(6, entity.gender)
				statement.bindText(7, entity.email)
				statement.bindText(8, entity.telephone)
				statement.bindText(9, entity.notes)
				statement.bindLong(10, entity.createdAtEpochMs)
				// cloudUuid is bound as text on every update, so the row always ends up with the
				// value carried by the entity.
				statement.bindText(11, entity.cloudUuid)
				// Position 12 is the WHERE key. It repeats position 1, so an entity with id 5
				// overwrites row 5 and leaves the table unchanged if row 5 does not exist.
				statement.bindLong(12, entity.id)
			}
		}
		// Update adapter for measurements, with 48 placeholders: 47 SET values followed by the
		// WHERE id.
		this.__updateAdapterOfMeasurementEntity = object :
				EntityDeleteOrUpdateAdapter<MeasurementEntity>() {
			// The SET list must match the insert adapter's column order, because both bind methods
			// use the same index numbers for positions 1 to 47.
			override fun createQuery(): String = "UPDATE OR ABORT `measurements` SET `id` = ?,`userId` = ?,`startedAtEpochMs` = ?,`durationMs` = ?,`sampleRateHz` = ?,`rawEcg` = ?,`ppgSampleRateHz` = ?,`rawPpg` = ?,`physiologicalDynamics` = ?,`rrIntervals` = ?,`rrClassifications` = ?,`totalRr` = ?,`acceptedRr` = ?,`heartRateBpm` = ?,`meanRrMs` = ?,`minRrMs` = ?,`maxRrMs` = ?,`sdnnMs` = ?,`rmssdMs` = ?,`pnn50Percent` = ?,`modeMs` = ?,`amplitudeOfModePercent` = ?,`variationRangeMs` = ?,`vegetativeBalanceIndex` = ?,`vegetativeHeartRhythmIndex` = ?,`regulationAdequacyIndicator` = ?,`tensionIndex` = ?,`vlfPower` = ?,`lfPower` = ?,`hfPower` = ?,`totalPower` = ?,`lfHfRatio` = ?,`transportQualityPercent` = ?,`reliabilityPercent` = ?,`vri` = ?,`nri` = ?,`fsi` = ?,`psi` = ?,`api` = ?,`biologicalAge` = ?,`cloudRecordUuid` = ?,`cloudId` = ?,`cloudDeleteToken` = ?,`cloudCenterId` = ?,`cloudUploadedAtEpochMs` = ?,`reportSnapshot` = ?,`dailyForecastValues` = ? WHERE `id` = ?"

			override fun bind(statement: SQLiteStatement, entity: MeasurementEntity) {
				// Positions 1 to 47 bind exactly as in the insert adapter, including the NULL
				// handling for the nullable metrics and cloud fields.
				statement.bindLong(1, entity.id)
				statement.bindLong(2, entity.userId)
				statement.bindLong(3, entity.startedAtEpochMs)
				statement.bindLong(4, entity.durationMs)
				statement.bindLong(5, entity.sampleRateHz.toLong())
				statement.bindBlob(6, entity.rawEcg)
				statement.bindLong(7, entity.ppgSampleRateHz.toLong())
				statement.bindBlob(8, entity.rawPpg)
				statement.bindBlob(9, entity.physiologicalDynamics)
				statement.bindBlob(10, entity.rrIntervals)
				statement.bindBlob(11, entity.rrClassifications)
				statement.bindLong(12, entity.totalRr.toLong())
				statement.bindLong(13, entity.acceptedRr.toLong())
				statement.bindDouble(14, entity.heartRateBpm)
				statement.bindDouble(15, entity.meanRrMs)
				statement.bindDouble(16, entity.minRrMs)
				statement.bindDouble(17, entity.maxRrMs)
				statement.bindDouble(18, entity.sdnnMs)
				statement.bindDouble(19, entity.rmssdMs)
				statement.bindDouble(20, entity.pnn50Percent)
				statement.bindDouble(21, entity.modeMs)
				statement.bindDouble(22, entity.amplitudeOfModePercent)
				statement.bindDouble(23, entity.variationRangeMs)
				statement.bindDouble(24, entity.vegetativeBalanceIndex)
				statement.bindDouble(25, entity.vegetativeHeartRhythmIndex)
				statement.bindDouble(26, entity.regulationAdequacyIndicator)
				statement.bindDouble(27, entity.tensionIndex)
				statement.bindDouble(28, entity.vlfPower)
				statement.bindDouble(29, entity.lfPower)
				statement.bindDouble(30, entity.hfPower)
				statement.bindDouble(31, entity.totalPower)
				statement.bindDouble(32, entity.lfHfRatio)
				statement.bindDouble(33, entity.transportQualityPercent)
				statement.bindDouble(34, entity.reliabilityPercent)
				// Binding a null metric here clears that column in the stored row rather than
				// leaving the old value in place.
				val _tmpVri: Double? = entity.vri
				if (_tmpVri == null) {
					statement.bindNull(35)
				} else {
					statement.bindDouble(35, _tmpVri)
				}
				val _tmpNri: Double? = entity.nri
				if (_tmpNri == null) {
					statement.bindNull(36)
				} else {
					statement.bindDouble(36, _tmpNri)
				}
				val _tmpFsi: Double? = entity.fsi
				if (_tmpFsi == null) {
					statement.bindNull(37)
				} else {
					statement.bindDouble(37, _tmpFsi)
				}
				val _tmpPsi: Double? = entity.psi
				if (_tmpPsi == null) {
					statement.bindNull(38)
				} else {
					statement.bindDouble(38, _tmpPsi)
				}
				val _tmpApi: Double? = entity.api
				if (_tmpApi == null) {
					statement.bindNull(39)
				} else {
					statement.bindDouble(39, _tmpApi)
				}
				val _tmpBiologicalAge: Int? = entity.biologicalAge
				if (_tmpBiologicalAge == null) {
					statement.bindNull(40)
				} else {
					statement.bindLong(40, _tmpBiologicalAge.toLong())
				}
				// The non-null cloudRecordUuid is always rewritten, like every other column.
				statement.bindText(41, entity.cloudRecordUuid)
				val _tmpCloudId: String? = entity.cloudId
				if (_tmpCloudId == null) {
					statement.bindNull(42)
				} else {
					statement.bindText(42, _tmpCloudId)
				}
				val _tmpCloudDeleteToken: String? = entity.cloudDeleteToken
				if (_tmpCloudDeleteToken == null) {
					statement.bindNull(43)
				} else {
					statement.bindText(43, _tmpCloudDeleteToken)
				}
				val _tmpCloudCenterId: String? = entity.cloudCenterId
				if (_tmpCloudCenterId == null) {
					statement.bindNull(44)
				} else {
					statement.bindText(44, _tmpCloudCenterId)
				}
				// Binding null for the upload time on update erases a previously stored upload
				// time.
				val _tmpCloudUploadedAtEpochMs: Long? = entity.cloudUploadedAtEpochMs
				if (_tmpCloudUploadedAtEpochMs == null) {
					statement.bindNull(45)
				} else {
					statement.bindLong(45, _tmpCloudUploadedAtEpochMs)
				}
				// The report snapshot and forecast blobs are rewritten in full on every update.
				statement.bindBlob(46, entity.reportSnapshot)
				statement.bindBlob(47, entity.dailyForecastValues)
				// Position 48 is the WHERE key. If a column is added to the SET list, this index
				// has to move up with it.
				statement.bindLong(48, entity.id)
			}
		}
	}

	/**
	 * performSuspending(__db, false, true) opens a writable connection inside a transaction. The
	 * result is the rowid reported for the insert, so an entity passed with id 0 comes back with
	 * its new key.
	 */
	override suspend fun insertUser(user: UserEntity): Long = performSuspending(__db, false, true) {
		_connection ->
		val _result: Long = __insertAdapterOfUserEntity.insertAndReturnId(_connection, user)
		_result
	}

	/**
	 * Same writable, transactional call as insertUser. The returned Long is the measurement's new
	 * key when the entity's id was 0, and the given id otherwise.
	 */
	override suspend fun insertMeasurement(measurement: MeasurementEntity): Long =
			performSuspending(__db, false, true) { _connection ->
		val _result: Long = __insertAdapterOfMeasurementEntity.insertAndReturnId(_connection,
				measurement)
		_result
	}

	/**
	 * Runs the delete in a write transaction. The adapter's handle reports a count of affected
	 * rows, which is dropped here, so deleting a user that no longer exists finishes without
	 * error.
	 */
	override suspend fun deleteUser(user: UserEntity): Unit = performSuspending(__db, false, true) {
			_connection ->
		__deleteAdapterOfUserEntity.handle(_connection, user)
	}

	/**
	 * Deletes one measurement by id in a write transaction. The affected-row count is dropped, so
	 * a missing row is not reported.
	 */
	override suspend fun deleteMeasurement(measurement: MeasurementEntity): Unit = performSuspending(__db,
			false, true) { _connection ->
		__deleteAdapterOfMeasurementEntity.handle(_connection, measurement)
	}

	/**
	 * Updates a user in a write transaction. A constraint failure raises an exception from the OR
	 * ABORT statement, while a missing row just changes nothing.
	 */
	override suspend fun updateUser(user: UserEntity): Unit = performSuspending(__db, false, true) {
			_connection ->
		__updateAdapterOfUserEntity.handle(_connection, user)
	}

	/**
	 * Updates a whole measurement row by id in a write transaction; the same abort and missing-row
	 * behaviour applies as for updateUser.
	 */
	override suspend fun updateMeasurement(measurement: MeasurementEntity): Unit = performSuspending(__db,
			false, true) { _connection ->
		__updateAdapterOfMeasurementEntity.handle(_connection, measurement)
	}

	/**
	 * createFlow watches only the users table. Every committed change to users re-runs the query
	 * and emits a complete new list, while changes to measurements cause no emission.
	 */
	override fun observeUsers(): Flow<List<UserEntity>> = createFlow(__db, false, arrayOf("users")) {
			_connection ->
		val _sql: String = "SELECT * FROM users ORDER BY fullName COLLATE NOCASE"
		// use closes the prepared statement when the block ends, including when a read throws.
		_connection.prepare(_sql).use { _stmt ->
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
			val _columnIndexOfBirthYear: Int = getColumnIndexOrThrow(_stmt, "birthYear")
			val _columnIndexOfBirthMonth: Int = getColumnIndexOrThrow(_stmt, "birthMonth")
			val _columnIndexOfBirthDay: Int = getColumnIndexOrThrow(_stmt, "birthDay")
			val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
			val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
			val _columnIndexOfTelephone: Int = getColumnIndexOrThrow(_stmt, "telephone")
			val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
			val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
			val _columnIndexOfCloudUuid: Int = getColumnIndexOrThrow(_stmt, "cloudUuid")
			// The list starts empty, and an empty table emits an empty list rather than null.
			val _result: MutableList<UserEntity> = mutableListOf()
			// Each successful step yields one row, and the loop ends when step returns false after
			// the last one.
			while (_stmt.step()) {
				val _item: UserEntity
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpFullName: String
				_tmpFullName = _stmt.getText(_columnIndexOfFullName)
				val _tmpBirthYear: Int
				// Birth date parts are stored as 64-bit integers and narrowed with toInt, which
				// keeps only the low 32 bits of an out-of-range value.
				_tmpBirthYear = _stmt.getLong(_columnIndexOfBirthYear).toInt()
				val _tmpBirthMonth: Int
				_tmpBirthMonth = _stmt.getLong(_columnIndexOfBirthMonth).toInt()
				val _tmpBirthDay: Int
				_tmpBirthDay = _stmt.getLong(_columnIndexOfBirthDay).toInt()
				val _tmpGender: String
				_tmpGender = _stmt.getText(_columnIndexOfGender)
				val _tmpEmail: String
				_tmpEmail = _stmt.getText(_columnIndexOfEmail)
				val _tmpTelephone: String
				_tmpTelephone = _stmt.getText(_columnIndexOfTelephone)
				val _tmpNotes: String
				_tmpNotes = _stmt.getText(_columnIndexOfNotes)
				val _tmpCreatedAtEpochMs: Long
				_tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
				val _tmpCloudUuid: String
				_tmpCloudUuid = _stmt.getText(_columnIndexOfCloudUuid)
				// Arguments are positional, so their order must match the UserEntity constructor
				// exactly.
				_item =
						UserEntity(_tmpId,_tmpFullName,_tmpBirthYear,_tmpBirthMonth,_tmpBirthDay,_tmpGender,_tmpEmail,_tmpTelephone,_tmpNotes,_tmpCreatedAtEpochMs,_tmpCloudUuid)
				_result.add(_item)
			}
			_result
		}
	}

	/**
	 * performSuspending(__db, true, false) runs on a read-only connection without an explicit
	 * transaction. The result is null when no row has the given id.
	 */
	override suspend fun getUser(id: Long): UserEntity? = performSuspending(__db, true, false) {
			_connection ->
		val _sql: String = "SELECT * FROM users WHERE id = ?"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			// The single placeholder is position 1 and receives the id as a Long.
			_stmt.bindLong(_argIndex, id)
			// Column indices are resolved by name before stepping, exactly as in observeUsers.
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
			val _columnIndexOfBirthYear: Int = getColumnIndexOrThrow(_stmt, "birthYear")
			val _columnIndexOfBirthMonth: Int = getColumnIndexOrThrow(_stmt, "birthMonth")
			val _columnIndexOfBirthDay: Int = getColumnIndexOrThrow(_stmt, "birthDay")
			val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
			val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
			val _columnIndexOfTelephone: Int = getColumnIndexOrThrow(_stmt, "telephone")
			val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
			val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
			val _columnIndexOfCloudUuid: Int = getColumnIndexOrThrow(_stmt, "cloudUuid")
			val _result: UserEntity?
			if (_stmt.step()) {
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpFullName: String
				_tmpFullName = _stmt.getText(_columnIndexOfFullName)
				val _tmpBirthYear: Int
				_tmpBirthYear = _stmt.getLong(_columnIndexOfBirthYear).toInt()
				val _tmpBirthMonth: Int
				_tmpBirthMonth = _stmt.getLong(_columnIndexOfBirthMonth).toInt()
				val _tmpBirthDay: Int
				_tmpBirthDay = _stmt.getLong(_columnIndexOfBirthDay).toInt()
				val _tmpGender: String
				_tmpGender = _stmt.getText(_columnIndexOfGender)
				val _tmpEmail: String
				_tmpEmail = _stmt.getText(_columnIndexOfEmail)
				val _tmpTelephone: String
				_tmpTelephone = _stmt.getText(_columnIndexOfTelephone)
				val _tmpNotes: String
				_tmpNotes = _stmt.getText(_columnIndexOfNotes)
				val _tmpCreatedAtEpochMs: Long
				_tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
				val _tmpCloudUuid: String
				_tmpCloudUuid = _stmt.getText(_columnIndexOfCloudUuid)
				_result =
						UserEntity(_tmpId,_tmpFullName,_tmpBirthYear,_tmpBirthMonth,_tmpBirthDay,_tmpGender,_tmpEmail,_tmpTelephone,_tmpNotes,_tmpCreatedAtEpochMs,_tmpCloudUuid)
			} else {
				// No row for this id gives null rather than an exception.
				_result = null
			}
			_result
		}
	}

	/**
	 * LIMIT 1 without ORDER BY returns one matching row. If several users share a cloudUuid, which
	 * of them comes back is up to SQLite.
	 */
	override suspend fun getUserByCloudUuid(cloudUuid: String): UserEntity? =
			performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT * FROM users WHERE cloudUuid = ? LIMIT 1"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			// The uuid is bound as text and compared with plain equality.
			_stmt.bindText(_argIndex, cloudUuid)
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
			val _columnIndexOfBirthYear: Int = getColumnIndexOrThrow(_stmt, "birthYear")
			val _columnIndexOfBirthMonth: Int = getColumnIndexOrThrow(_stmt, "birthMonth")
			val _columnIndexOfBirthDay: Int = getColumnIndexOrThrow(_stmt, "birthDay")
			val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
			val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
			val _columnIndexOfTelephone: Int = getColumnIndexOrThrow(_stmt, "telephone")
			val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
			val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
			val _columnIndexOfCloudUuid: Int = getColumnIndexOrThrow(_stmt, "cloudUuid")
			val _result: UserEntity?
			if (_stmt.step()) {
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpFullName: String
				_tmpFullName = _stmt.getText(_columnIndexOfFullName)
				val _tmpBirthYear: Int
				_tmpBirthYear = _stmt.getLong(_columnIndexOfBirthYear).toInt()
				val _tmpBirthMonth: Int
				_tmpBirthMonth = _stmt.getLong(_columnIndexOfBirthMonth).toInt()
				val _tmpBirthDay: Int
				_tmpBirthDay = _stmt.getLong(_columnIndexOfBirthDay).toInt()
				val _tmpGender: String
				_tmpGender = _stmt.getText(_columnIndexOfGender)
				val _tmpEmail: String
				_tmpEmail = _stmt.getText(_columnIndexOfEmail)
				val _tmpTelephone: String
				_tmpTelephone = _stmt.getText(_columnIndexOfTelephone)
				val _tmpNotes: String
				_tmpNotes = _stmt.getText(_columnIndexOfNotes)
				val _tmpCreatedAtEpochMs: Long
				_tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
				val _tmpCloudUuid: String
				_tmpCloudUuid = _stmt.getText(_columnIndexOfCloudUuid)
				_result =
						UserEntity(_tmpId,_tmpFullName,_tmpBirthYear,_tmpBirthMonth,_tmpBirthDay,_tmpGender,_tmpEmail,_tmpTelephone,_tmpNotes,_tmpCreatedAtEpochMs,_tmpCloudUuid)
			} else {
				// An unknown cloudUuid yields null, so callers can test for an existing user
				// before inserting one.
				_result = null
			}
			_result
		}
	}

	/**
	 * Read-only lookup of a full measurement row by id. Every blob, including the raw ECG and PPG
	 * signals, is loaded into memory.
	 */
	override suspend fun getMeasurement(id: Long): MeasurementEntity? =
			performSuspending(__db, true, false) { _connection ->
		val _sql: String = "SELECT * FROM measurements WHERE id = ?"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			// The id is bound to the only placeholder.
			_stmt.bindLong(_argIndex, id)
			// All 47 column positions are resolved by name, so the read does not depend on the
			// table's physical column order.
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
			val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
			val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
			val _columnIndexOfSampleRateHz: Int = getColumnIndexOrThrow(_stmt, "sampleRateHz")
			val _columnIndexOfRawEcg: Int = getColumnIndexOrThrow(_stmt, "rawEcg")
			val _columnIndexOfPpgSampleRateHz: Int = getColumnIndexOrThrow(_stmt, "ppgSampleRateHz")
			val _columnIndexOfRawPpg: Int = getColumnIndexOrThrow(_stmt, "rawPpg")
			val _columnIndexOfPhysiologicalDynamics: Int = getColumnIndexOrThrow(_stmt,
					"physiologicalDynamics")
			val _columnIndexOfRrIntervals: Int = getColumnIndexOrThrow(_stmt, "rrIntervals")
			val _columnIndexOfRrClassifications: Int = getColumnIndexOrThrow(_stmt, "rrClassifications")
			val _columnIndexOfTotalRr: Int = getColumnIndexOrThrow(_stmt, "totalRr")
			val _columnIndexOfAcceptedRr: Int = getColumnIndexOrThrow(_stmt, "acceptedRr")
			val _columnIndexOfHeartRateBpm: Int = getColumnIndexOrThrow(_stmt, "heartRateBpm")
			val _columnIndexOfMeanRrMs: Int = getColumnIndexOrThrow(_stmt, "meanRrMs")
			val _columnIndexOfMinRrMs: Int = getColumnIndexOrThrow(_stmt, "minRrMs")
			val _columnIndexOfMaxRrMs: Int = getColumnIndexOrThrow(_stmt, "maxRrMs")
			val _columnIndexOfSdnnMs: Int = getColumnIndexOrThrow(_stmt, "sdnnMs")
			val _columnIndexOfRmssdMs: Int = getColumnIndexOrThrow(_stmt, "rmssdMs")
			val _columnIndexOfPnn50Percent: Int = getColumnIndexOrThrow(_stmt, "pnn50Percent")
			val _columnIndexOfModeMs: Int = getColumnIndexOrThrow(_stmt, "modeMs")
			val _columnIndexOfAmplitudeOfModePercent: Int = getColumnIndexOrThrow(_stmt,
					"amplitudeOfModePercent")
			val _columnIndexOfVariationRangeMs: Int = getColumnIndexOrThrow(_stmt, "variationRangeMs")
			val _columnIndexOfVegetativeBalanceIndex: Int = getColumnIndexOrThrow(_stmt,
					"vegetativeBalanceIndex")
			val _columnIndexOfVegetativeHeartRhythmIndex: Int = getColumnIndexOrThrow(_stmt,
					"vegetativeHeartRhythmIndex")
			val _columnIndexOfRegulationAdequacyIndicator: Int = getColumnIndexOrThrow(_stmt,
					"regulationAdequacyIndicator")
			val _columnIndexOfTensionIndex: Int = getColumnIndexOrThrow(_stmt, "tensionIndex")
			val _columnIndexOfVlfPower: Int = getColumnIndexOrThrow(_stmt, "vlfPower")
			val _columnIndexOfLfPower: Int = getColumnIndexOrThrow(_stmt, "lfPower")
			val _columnIndexOfHfPower: Int = getColumnIndexOrThrow(_stmt, "hfPower")
			val _columnIndexOfTotalPower: Int = getColumnIndexOrThrow(_stmt, "totalPower")
			val _columnIndexOfLfHfRatio: Int = getColumnIndexOrThrow(_stmt, "lfHfRatio")
			val _columnIndexOfTransportQualityPercent: Int = getColumnIndexOrThrow(_stmt,
					"transportQualityPercent")
			val _columnIndexOfReliabilityPercent: Int = getColumnIndexOrThrow(_stmt, "reliabilityPercent")
			val _columnIndexOfVri: Int = getColumnIndexOrThrow(_stmt, "vri")
			val _columnIndexOfNri: Int = getColumnIndexOrThrow(_stmt, "nri")
			val _columnIndexOfFsi: Int = getColumnIndexOrThrow(_stmt, "fsi")
			val _columnIndexOfPsi: Int = getColumnIndexOrThrow(_stmt, "psi")
			val _columnIndexOfApi: Int = getColumnIndexOrThrow(_stmt, "api")
			val _columnIndexOfBiologicalAge: Int = getColumnIndexOrThrow(_stmt, "biologicalAge")
			val _columnIndexOfCloudRecordUuid: Int = getColumnIndexOrThrow(_stmt, "cloudRecordUuid")
			val _columnIndexOfCloudId: Int = getColumnIndexOrThrow(_stmt, "cloudId")
			val _columnIndexOfCloudDeleteToken: Int = getColumnIndexOrThrow(_stmt, "cloudDeleteToken")
			val _columnIndexOfCloudCenterId: Int = getColumnIndexOrThrow(_stmt, "cloudCenterId")
			val _columnIndexOfCloudUploadedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
					"cloudUploadedAtEpochMs")
			val _columnIndexOfReportSnapshot: Int = getColumnIndexOrThrow(_stmt, "reportSnapshot")
			val _columnIndexOfDailyForecastValues: Int = getColumnIndexOrThrow(_stmt,
					"dailyForecastValues")
			val _result: MeasurementEntity?
			if (_stmt.step()) {
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpUserId: Long
				_tmpUserId = _stmt.getLong(_columnIndexOfUserId)
				val _tmpStartedAtEpochMs: Long
				_tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
				val _tmpDurationMs: Long
				_tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
				val _tmpSampleRateHz: Int
				// Sample rates come back as Long and are narrowed to Int, mirroring their widening
				// on insert.
				_tmpSampleRateHz = _stmt.getLong(_columnIndexOfSampleRateHz).toInt()
				val _tmpRawEcg: ByteArray
				// Each non-null blob column is read straight into a ByteArray, with no decoding in
				// this class.
				_tmpRawEcg = _stmt.getBlob(_columnIndexOfRawEcg)
				val _tmpPpgSampleRateHz: Int
				_tmpPpgSampleRateHz = _stmt.getLong(_columnIndexOfPpgSampleRateHz).toInt()
				val _tmpRawPpg: ByteArray
				_tmpRawPpg = _stmt.getBlob(_columnIndexOfRawPpg)
				val _tmpPhysiologicalDynamics: ByteArray
				_tmpPhysiologicalDynamics = _stmt.getBlob(_columnIndexOfPhysiologicalDynamics)
				val _tmpRrIntervals: ByteArray
				_tmpRrIntervals = _stmt.getBlob(_columnIndexOfRrIntervals)
				val _tmpRrClassifications: ByteArray
				_tmpRrClassifications = _stmt.getBlob(_columnIndexOfRrClassifications)
				val _tmpTotalRr: Int
				_tmpTotalRr = _stmt.getLong(_columnIndexOfTotalRr).toInt()
				val _tmpAcceptedRr: Int
				_tmpAcceptedRr = _stmt.getLong(_columnIndexOfAcceptedRr).toInt()
				val _tmpHeartRateBpm: Double
				// The 21 non-null REAL metrics are read in the same order in which the adapters
				// bind them.
				_tmpHeartRateBpm = _stmt.getDouble(_columnIndexOfHeartRateBpm)
				val _tmpMeanRrMs: Double
				_tmpMeanRrMs = _stmt.getDouble(_columnIndexOfMeanRrMs)
				val _tmpMinRrMs: Double
				_tmpMinRrMs = _stmt.getDouble(_columnIndexOfMinRrMs)
				val _tmpMaxRrMs: Double
				_tmpMaxRrMs = _stmt.getDouble(_columnIndexOfMaxRrMs)
				val _tmpSdnnMs: Double
				_tmpSdnnMs = _stmt.getDouble(_columnIndexOfSdnnMs)
				val _tmpRmssdMs: Double
				_tmpRmssdMs = _stmt.getDouble(_columnIndexOfRmssdMs)
				val _tmpPnn50Percent: Double
				_tmpPnn50Percent = _stmt.getDouble(_columnIndexOfPnn50Percent)
				val _tmpModeMs: Double
				_tmpModeMs = _stmt.getDouble(_columnIndexOfModeMs)
				val _tmpAmplitudeOfModePercent: Double
				_tmpAmplitudeOfModePercent = _stmt.getDouble(_columnIndexOfAmplitudeOfModePercent)
				val _tmpVariationRangeMs: Double
				_tmpVariationRangeMs = _stmt.getDouble(_columnIndexOfVariationRangeMs)
				val _tmpVegetativeBalanceIndex: Double
				_tmpVegetativeBalanceIndex = _stmt.getDouble(_columnIndexOfVegetativeBalanceIndex)
				val _tmpVegetativeHeartRhythmIndex: Double
				_tmpVegetativeHeartRhythmIndex = _stmt.getDouble(_columnIndexOfVegetativeHeartRhythmIndex)
				val _tmpRegulationAdequacyIndicator: Double
				_tmpRegulationAdequacyIndicator = _stmt.getDouble(_columnIndexOfRegulationAdequacyIndicator)
				val _tmpTensionIndex: Double
				_tmpTensionIndex = _stmt.getDouble(_columnIndexOfTensionIndex)
				val _tmpVlfPower: Double
				_tmpVlfPower = _stmt.getDouble(_columnIndexOfVlfPower)
				val _tmpLfPower: Double
				_tmpLfPower = _stmt.getDouble(_columnIndexOfLfPower)
				val _tmpHfPower: Double
				_tmpHfPower = _stmt.getDouble(_columnIndexOfHfPower)
				val _tmpTotalPower: Double
				_tmpTotalPower = _stmt.getDouble(_columnIndexOfTotalPower)
				val _tmpLfHfRatio: Double
				_tmpLfHfRatio = _stmt.getDouble(_columnIndexOfLfHfRatio)
				val _tmpTransportQualityPercent: Double
				_tmpTransportQualityPercent = _stmt.getDouble(_columnIndexOfTransportQualityPercent)
				val _tmpReliabilityPercent: Double
				_tmpReliabilityPercent = _stmt.getDouble(_columnIndexOfReliabilityPercent)
				val _tmpVri: Double?
				if (_stmt.isNull(_columnIndexOfVri)) {
					_tmpVri = null
				} else {
					_tmpVri = _stmt.getDouble(_columnIndexOfVri)
				}
				val _tmpNri: Double?
				if (_stmt.isNull(_columnIndexOfNri)) {
					_tmpNri = null
				} else {
					_tmpNri = _stmt.getDouble(_columnIndexOfNri)
				}
				val _tmpFsi: Double?
				if (_stmt.isNull(_columnIndexOfFsi)) {
					_tmpFsi = null
				} else {
					_tmpFsi = _stmt.getDouble(_columnIndexOfFsi)
				}
				val _tmpPsi: Double?
				if (_stmt.isNull(_columnIndexOfPsi)) {
					_tmpPsi = null
				} else {
					_tmpPsi = _stmt.getDouble(_columnIndexOfPsi)
				}
				val _tmpApi: Double?
				if (_stmt.isNull(_columnIndexOfApi)) {
					_tmpApi = null
				} else {
					_tmpApi = _stmt.getDouble(_columnIndexOfApi)
				}
				val _tmpBiologicalAge: Int?
				if (_stmt.isNull(_columnIndexOfBiologicalAge)) {
					_tmpBiologicalAge = null
				} else {
					// biologicalAge is read as Long and narrowed to Int only when it is not NULL.
					_tmpBiologicalAge = _stmt.getLong(_columnIndexOfBiologicalAge).toInt()
				}
				val _tmpCloudRecordUuid: String
				// cloudRecordUuid is non-null in the entity and is read without an isNull check.
				_tmpCloudRecordUuid = _stmt.getText(_columnIndexOfCloudRecordUuid)
				val _tmpCloudId: String?
				if (_stmt.isNull(_columnIndexOfCloudId)) {
					_tmpCloudId = null
				} else {
					_tmpCloudId = _stmt.getText(_columnIndexOfCloudId)
				}
				val _tmpCloudDeleteToken: String?
				if (_stmt.isNull(_columnIndexOfCloudDeleteToken)) {
					_tmpCloudDeleteToken = null
				} else {
					_tmpCloudDeleteToken = _stmt.getText(_columnIndexOfCloudDeleteToken)
				}
				val _tmpCloudCenterId: String?
				if (_stmt.isNull(_columnIndexOfCloudCenterId)) {
					_tmpCloudCenterId = null
				} else {
					_tmpCloudCenterId = _stmt.getText(_columnIndexOfCloudCenterId)
				}
				val _tmpCloudUploadedAtEpochMs: Long?
				if (_stmt.isNull(_columnIndexOfCloudUploadedAtEpochMs)) {
					_tmpCloudUploadedAtEpochMs = null
				} else {
					_tmpCloudUploadedAtEpochMs = _stmt.getLong(_columnIndexOfCloudUploadedAtEpochMs)
				}
				val _tmpReportSnapshot: ByteArray
				_tmpReportSnapshot = _stmt.getBlob(_columnIndexOfReportSnapshot)
				val _tmpDailyForecastValues: ByteArray
				_tmpDailyForecastValues = _stmt.getBlob(_columnIndexOfDailyForecastValues)
				// The 47 values are passed positionally and must follow the MeasurementEntity
				// constructor order.
				_result =
						MeasurementEntity(_tmpId,_tmpUserId,_tmpStartedAtEpochMs,_tmpDurationMs,_tmpSampleRateHz,_tmpRawEcg,_tmpPpgSampleRateHz,_tmpRawPpg,_tmpPhysiologicalDynamics,_tmpRrIntervals,_tmpRrClassifications,_tmpTotalRr,_tmpAcceptedRr,_tmpHeartRateBpm,_tmpMeanRrMs,_tmpMinRrMs,_tmpMaxRrMs,_tmpSdnnMs,_tmpRmssdMs,_tmpPnn50Percent,_tmpModeMs,_tmpAmplitudeOfModePercent,_tmpVariationRangeMs,_tmpVegetativeBalanceIndex,_tmpVegetativeHeartRhythmIndex,_tmpRegulationAdequacyIndicator,_tmpTensionIndex,_tmpVlfPower,_tmpLfPower,_tmpHfPower,_tmpTotalPower,_tmpLfHfRatio,_tmpTransportQualityPercent,_tmpReliabilityPercent,_tmpVri,_tmpNri,_tmpFsi,_tmpPsi,_tmpApi,_tmpBiologicalAge,_tmpCloudRecordUuid,_tmpCloudId,_tmpCloudDeleteToken,_tmpCloudCenterId,_tmpCloudUploadedAtEpochMs,_tmpReportSnapshot,_tmpDailyForecastValues)
			} else {
				_result = null
			}
			_result
		}
	}

	/**
	 * Both conditions must hold: a row matches only when its centre id and its cloud id are equal
	 * to the arguments. Rows with NULL in either column never match, because equality with NULL is
	 * not true in SQL.
	 */
	override suspend fun getMeasurementByCloudId(centerId: String, cloudId: String): MeasurementEntity? =
			performSuspending(__db, true, false) { _connection ->
		val _sql: String =
				"SELECT * FROM measurements WHERE cloudCenterId = ? AND cloudId = ? LIMIT 1"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			// centerId fills placeholder 1 and cloudId fills placeholder 2, matching their order
			// in the WHERE clause.
			_stmt.bindText(_argIndex, centerId)
			// The index is set to 2 so the second bind targets the cloudId placeholder.
			_argIndex = 2
			_stmt.bindText(_argIndex, cloudId)
			// The column lookups repeat those in getMeasurement, because each prepared statement
			// reports its own column positions.
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
			val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
			val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
			val _columnIndexOfSampleRateHz: Int = getColumnIndexOrThrow(_stmt, "sampleRateHz")
			val _columnIndexOfRawEcg: Int = getColumnIndexOrThrow(_stmt, "rawEcg")
			val _columnIndexOfPpgSampleRateHz: Int = getColumnIndexOrThrow(_stmt, "ppgSampleRateHz")
			val _columnIndexOfRawPpg: Int = getColumnIndexOrThrow(_stmt, "rawPpg")
			val _columnIndexOfPhysiologicalDynamics: Int = getColumnIndexOrThrow(_stmt,
					"physiologicalDynamics")
			val _columnIndexOfRrIntervals: Int = getColumnIndexOrThrow(_stmt, "rrIntervals")
			val _columnIndexOfRrClassifications: Int = getColumnIndexOrThrow(_stmt, "rrClassifications")
			val _columnIndexOfTotalRr: Int = getColumnIndexOrThrow(_stmt, "totalRr")
			val _columnIndexOfAcceptedRr: Int = getColumnIndexOrThrow(_stmt, "acceptedRr")
			val _columnIndexOfHeartRateBpm: Int = getColumnIndexOrThrow(_stmt, "heartRateBpm")
			val _columnIndexOfMeanRrMs: Int = getColumnIndexOrThrow(_stmt, "meanRrMs")
			val _columnIndexOfMinRrMs: Int = getColumnIndexOrThrow(_stmt, "minRrMs")
			val _columnIndexOfMaxRrMs: Int = getColumnIndexOrThrow(_stmt, "maxRrMs")
			val _columnIndexOfSdnnMs: Int = getColumnIndexOrThrow(_stmt, "sdnnMs")
			val _columnIndexOfRmssdMs: Int = getColumnIndexOrThrow(_stmt, "rmssdMs")
			val _columnIndexOfPnn50Percent: Int = getColumnIndexOrThrow(_stmt, "pnn50Percent")
			val _columnIndexOfModeMs: Int = getColumnIndexOrThrow(_stmt, "modeMs")
			val _columnIndexOfAmplitudeOfModePercent: Int = getColumnIndexOrThrow(_stmt,
					"amplitudeOfModePercent")
			val _columnIndexOfVariationRangeMs: Int = getColumnIndexOrThrow(_stmt, "variationRangeMs")
			val _columnIndexOfVegetativeBalanceIndex: Int = getColumnIndexOrThrow(_stmt,
					"vegetativeBalanceIndex")
			val _columnIndexOfVegetativeHeartRhythmIndex: Int = getColumnIndexOrThrow(_stmt,
					"vegetativeHeartRhythmIndex")
			val _columnIndexOfRegulationAdequacyIndicator: Int = getColumnIndexOrThrow(_stmt,
					"regulationAdequacyIndicator")
			val _columnIndexOfTensionIndex: Int = getColumnIndexOrThrow(_stmt, "tensionIndex")
			val _columnIndexOfVlfPower: Int = getColumnIndexOrThrow(_stmt, "vlfPower")
			val _columnIndexOfLfPower: Int = getColumnIndexOrThrow(_stmt, "lfPower")
			val _columnIndexOfHfPower: Int = getColumnIndexOrThrow(_stmt, "hfPower")
			val _columnIndexOfTotalPower: Int = getColumnIndexOrThrow(_stmt, "totalPower")
			val _columnIndexOfLfHfRatio: Int = getColumnIndexOrThrow(_stmt, "lfHfRatio")
			val _columnIndexOfTransportQualityPercent: Int = getColumnIndexOrThrow(_stmt,
					"transportQualityPercent")
			val _columnIndexOfReliabilityPercent: Int = getColumnIndexOrThrow(_stmt, "reliabilityPercent")
			val _columnIndexOfVri: Int = getColumnIndexOrThrow(_stmt, "vri")
			val _columnIndexOfNri: Int = getColumnIndexOrThrow(_stmt, "nri")
			val _columnIndexOfFsi: Int = getColumnIndexOrThrow(_stmt, "fsi")
			val _columnIndexOfPsi: Int = getColumnIndexOrThrow(_stmt, "psi")
			val _columnIndexOfApi: Int = getColumnIndexOrThrow(_stmt, "api")
			val _columnIndexOfBiologicalAge: Int = getColumnIndexOrThrow(_stmt, "biologicalAge")
			val _columnIndexOfCloudRecordUuid: Int = getColumnIndexOrThrow(_stmt, "cloudRecordUuid")
			val _columnIndexOfCloudId: Int = getColumnIndexOrThrow(_stmt, "cloudId")
			val _columnIndexOfCloudDeleteToken: Int = getColumnIndexOrThrow(_stmt, "cloudDeleteToken")
			val _columnIndexOfCloudCenterId: Int = getColumnIndexOrThrow(_stmt, "cloudCenterId")
			val _columnIndexOfCloudUploadedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
					"cloudUploadedAtEpochMs")
			val _columnIndexOfReportSnapshot: Int = getColumnIndexOrThrow(_stmt, "reportSnapshot")
			val _columnIndexOfDailyForecastValues: Int = getColumnIndexOrThrow(_stmt,
					"dailyForecastValues")
			val _result: MeasurementEntity?
			if (_stmt.step()) {
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpUserId: Long
				_tmpUserId = _stmt.getLong(_columnIndexOfUserId)
				val _tmpStartedAtEpochMs: Long
				_tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
				val _tmpDurationMs: Long
				_tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
				val _tmpSampleRateHz: Int
				_tmpSampleRateHz = _stmt.getLong(_columnIndexOfSampleRateHz).toInt()
				val _tmpRawEcg: ByteArray
				_tmpRawEcg = _stmt.getBlob(_columnIndexOfRawEcg)
				val _tmpPpgSampleRateHz: Int
				_tmpPpgSampleRateHz = _stmt.getLong(_columnIndexOfPpgSampleRateHz).toInt()
				val _tmpRawPpg: ByteArray
				_tmpRawPpg = _stmt.getBlob(_columnIndexOfRawPpg)
				val _tmpPhysiologicalDynamics: ByteArray
				_tmpPhysiologicalDynamics = _stmt.getBlob(_columnIndexOfPhysiologicalDynamics)
				val _tmpRrIntervals: ByteArray
				_tmpRrIntervals = _stmt.getBlob(_columnIndexOfRrIntervals)
				val _tmpRrClassifications: ByteArray
				_tmpRrClassifications = _stmt.getBlob(_columnIndexOfRrClassifications)
				val _tmpTotalRr: Int
				_tmpTotalRr = _stmt.getLong(_columnIndexOfTotalRr).toInt()
				val _tmpAcceptedRr: Int
				_tmpAcceptedRr = _stmt.getLong(_columnIndexOfAcceptedRr).toInt()
				val _tmpHeartRateBpm: Double
				_tmpHeartRateBpm = _stmt.getDouble(_columnIndexOfHeartRateBpm)
				val _tmpMeanRrMs: Double
				_tmpMeanRrMs = _stmt.getDouble(_columnIndexOfMeanRrMs)
				val _tmpMinRrMs: Double
				_tmpMinRrMs = _stmt.getDouble(_columnIndexOfMinRrMs)
				val _tmpMaxRrMs: Double
				_tmpMaxRrMs = _stmt.getDouble(_columnIndexOfMaxRrMs)
				val _tmpSdnnMs: Double
				_tmpSdnnMs = _stmt.getDouble(_columnIndexOfSdnnMs)
				val _tmpRmssdMs: Double
				_tmpRmssdMs = _stmt.getDouble(_columnIndexOfRmssdMs)
				val _tmpPnn50Percent: Double
				_tmpPnn50Percent = _stmt.getDouble(_columnIndexOfPnn50Percent)
				val _tmpModeMs: Double
				_tmpModeMs = _stmt.getDouble(_columnIndexOfModeMs)
				val _tmpAmplitudeOfModePercent: Double
				_tmpAmplitudeOfModePercent = _stmt.getDouble(_columnIndexOfAmplitudeOfModePercent)
				val _tmpVariationRangeMs: Double
				_tmpVariationRangeMs = _stmt.getDouble(_columnIndexOfVariationRangeMs)
				val _tmpVegetativeBalanceIndex: Double
				_tmpVegetativeBalanceIndex = _stmt.getDouble(_columnIndexOfVegetativeBalanceIndex)
				val _tmpVegetativeHeartRhythmIndex: Double
				_tmpVegetativeHeartRhythmIndex = _stmt.getDouble(_columnIndexOfVegetativeHeartRhythmIndex)
				val _tmpRegulationAdequacyIndicator: Double
				_tmpRegulationAdequacyIndicator = _stmt.getDouble(_columnIndexOfRegulationAdequacyIndicator)
				val _tmpTensionIndex: Double
				_tmpTensionIndex = _stmt.getDouble(_columnIndexOfTensionIndex)
				val _tmpVlfPower: Double
				_tmpVlfPower = _stmt.getDouble(_columnIndexOfVlfPower)
				val _tmpLfPower: Double
				_tmpLfPower = _stmt.getDouble(_columnIndexOfLfPower)
				val _tmpHfPower: Double
				_tmpHfPower = _stmt.getDouble(_columnIndexOfHfPower)
				val _tmpTotalPower: Double
				_tmpTotalPower = _stmt.getDouble(_columnIndexOfTotalPower)
				val _tmpLfHfRatio: Double
				_tmpLfHfRatio = _stmt.getDouble(_columnIndexOfLfHfRatio)
				val _tmpTransportQualityPercent: Double
				_tmpTransportQualityPercent = _stmt.getDouble(_columnIndexOfTransportQualityPercent)
				val _tmpReliabilityPercent: Double
				_tmpReliabilityPercent = _stmt.getDouble(_columnIndexOfReliabilityPercent)
				val _tmpVri: Double?
				if (_stmt.isNull(_columnIndexOfVri)) {
					_tmpVri = null
				} else {
					_tmpVri = _stmt.getDouble(_columnIndexOfVri)
				}
				val _tmpNri: Double?
				if (_stmt.isNull(_columnIndexOfNri)) {
					_tmpNri = null
				} else {
					_tmpNri = _stmt.getDouble(_columnIndexOfNri)
				}
				val _tmpFsi: Double?
				if (_stmt.isNull(_columnIndexOfFsi)) {
					_tmpFsi = null
				} else {
					_tmpFsi = _stmt.getDouble(_columnIndexOfFsi)
				}
				val _tmpPsi: Double?
				if (_stmt.isNull(_columnIndexOfPsi)) {
					_tmpPsi = null
				} else {
					_tmpPsi = _stmt.getDouble(_columnIndexOfPsi)
				}
				val _tmpApi: Double?
				if (_stmt.isNull(_columnIndexOfApi)) {
					_tmpApi = null
				} else {
					_tmpApi = _stmt.getDouble(_columnIndexOfApi)
				}
				val _tmpBiologicalAge: Int?
				if (_stmt.isNull(_columnIndexOfBiologicalAge)) {
					_tmpBiologicalAge = null
				} else {
					_tmpBiologicalAge = _stmt.getLong(_columnIndexOfBiologicalAge).toInt()
				}
				val _tmpCloudRecordUuid: String
				_tmpCloudRecordUuid = _stmt.getText(_columnIndexOfCloudRecordUuid)
				val _tmpCloudId: String?
				if (_stmt.isNull(_columnIndexOfCloudId)) {
					_tmpCloudId = null
				} else {
					_tmpCloudId = _stmt.getText(_columnIndexOfCloudId)
				}
				val _tmpCloudDeleteToken: String?
				if (_stmt.isNull(_columnIndexOfCloudDeleteToken)) {
					_tmpCloudDeleteToken = null
				} else {
					_tmpCloudDeleteToken = _stmt.getText(_columnIndexOfCloudDeleteToken)
				}
				val _tmpCloudCenterId: String?
				if (_stmt.isNull(_columnIndexOfCloudCenterId)) {
					_tmpCloudCenterId = null
				} else {
					_tmpCloudCenterId = _stmt.getText(_columnIndexOfCloudCenterId)
				}
				val _tmpCloudUploadedAtEpochMs: Long?
				if (_stmt.isNull(_columnIndexOfCloudUploadedAtEpochMs)) {
					_tmpCloudUploadedAtEpochMs = null
				} else {
					_tmpCloudUploadedAtEpochMs = _stmt.getLong(_columnIndexOfCloudUploadedAtEpochMs)
				}
				val _tmpReportSnapshot: ByteArray
				_tmpReportSnapshot = _stmt.getBlob(_columnIndexOfReportSnapshot)
				val _tmpDailyForecastValues: ByteArray
				_tmpDailyForecastValues = _stmt.getBlob(_columnIndexOfDailyForecastValues)
				_result =
						MeasurementEntity(_tmpId,_tmpUserId,_tmpStartedAtEpochMs,_tmpDurationMs,_tmpSampleRateHz,_tmpRawEcg,_tmpPpgSampleRateHz,_tmpRawPpg,_tmpPhysiologicalDynamics,_tmpRrIntervals,_tmpRrClassifications,_tmpTotalRr,_tmpAcceptedRr,_tmpHeartRateBpm,_tmpMeanRrMs,_tmpMinRrMs,_tmpMaxRrMs,_tmpSdnnMs,_tmpRmssdMs,_tmpPnn50Percent,_tmpModeMs,_tmpAmplitudeOfModePercent,_tmpVariationRangeMs,_tmpVegetativeBalanceIndex,_tmpVegetativeHeartRhythmIndex,_tmpRegulationAdequacyIndicator,_tmpTensionIndex,_tmpVlfPower,_tmpLfPower,_tmpHfPower,_tmpTotalPower,_tmpLfHfRatio,_tmpTransportQualityPercent,_tmpReliabilityPercent,_tmpVri,_tmpNri,_tmpFsi,_tmpPsi,_tmpApi,_tmpBiologicalAge,_tmpCloudRecordUuid,_tmpCloudId,_tmpCloudDeleteToken,_tmpCloudCenterId,_tmpCloudUploadedAtEpochMs,_tmpReportSnapshot,_tmpDailyForecastValues)
			} else {
				// No row for this centre and cloud id pair gives null.
				_result = null
			}
			_result
		}
	}

	/**
	 * Returns every full measurement of one user, oldest first. Measurements with the same start
	 * time come back in no defined order, unlike the comparison query below, which breaks ties by
	 * id.
	 */
	override suspend fun getMeasurementsForUser(userId: Long): List<MeasurementEntity> =
			performSuspending(__db, true, false) { _connection ->
		val _sql: String =
				"SELECT * FROM measurements WHERE userId = ? ORDER BY startedAtEpochMs ASC"
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			// The user id is the only bound argument, and an unknown user produces an empty list.
			_stmt.bindLong(_argIndex, userId)
			// Column positions are resolved by name once, before the loop, and reused for every
			// row.
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
			val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
			val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
			val _columnIndexOfSampleRateHz: Int = getColumnIndexOrThrow(_stmt, "sampleRateHz")
			val _columnIndexOfRawEcg: Int = getColumnIndexOrThrow(_stmt, "rawEcg")
			val _columnIndexOfPpgSampleRateHz: Int = getColumnIndexOrThrow(_stmt, "ppgSampleRateHz")
			val _columnIndexOfRawPpg: Int = getColumnIndexOrThrow(_stmt, "rawPpg")
			val _columnIndexOfPhysiologicalDynamics: Int = getColumnIndexOrThrow(_stmt,
					"physiologicalDynamics")
			val _columnIndexOfRrIntervals: Int = getColumnIndexOrThrow(_stmt, "rrIntervals")
			val _columnIndexOfRrClassifications: Int = getColumnIndexOrThrow(_stmt, "rrClassifications")
			val _columnIndexOfTotalRr: Int = getColumnIndexOrThrow(_stmt, "totalRr")
			val _columnIndexOfAcceptedRr: Int = getColumnIndexOrThrow(_stmt, "acceptedRr")
			val _columnIndexOfHeartRateBpm: Int = getColumnIndexOrThrow(_stmt, "heartRateBpm")
			val _columnIndexOfMeanRrMs: Int = getColumnIndexOrThrow(_stmt, "meanRrMs")
			val _columnIndexOfMinRrMs: Int = getColumnIndexOrThrow(_stmt, "minRrMs")
			val _columnIndexOfMaxRrMs: Int = getColumnIndexOrThrow(_stmt, "maxRrMs")
			val _columnIndexOfSdnnMs: Int = getColumnIndexOrThrow(_stmt, "sdnnMs")
			val _columnIndexOfRmssdMs: Int = getColumnIndexOrThrow(_stmt, "rmssdMs")
			val _columnIndexOfPnn50Percent: Int = getColumnIndexOrThrow(_stmt, "pnn50Percent")
			val _columnIndexOfModeMs: Int = getColumnIndexOrThrow(_stmt, "modeMs")
			val _columnIndexOfAmplitudeOfModePercent: Int = getColumnIndexOrThrow(_stmt,
					"amplitudeOfModePercent")
			val _columnIndexOfVariationRangeMs: Int = getColumnIndexOrThrow(_stmt, "variationRangeMs")
			val _columnIndexOfVegetativeBalanceIndex: Int = getColumnIndexOrThrow(_stmt,
					"vegetativeBalanceIndex")
			val _columnIndexOfVegetativeHeartRhythmIndex: Int = getColumnIndexOrThrow(_stmt,
					"vegetativeHeartRhythmIndex")
			val _columnIndexOfRegulationAdequacyIndicator: Int = getColumnIndexOrThrow(_stmt,
					"regulationAdequacyIndicator")
			val _columnIndexOfTensionIndex: Int = getColumnIndexOrThrow(_stmt, "tensionIndex")
			val _columnIndexOfVlfPower: Int = getColumnIndexOrThrow(_stmt, "vlfPower")
			val _columnIndexOfLfPower: Int = getColumnIndexOrThrow(_stmt, "lfPower")
			val _columnIndexOfHfPower: Int = getColumnIndexOrThrow(_stmt, "hfPower")
			val _columnIndexOfTotalPower: Int = getColumnIndexOrThrow(_stmt, "totalPower")
			val _columnIndexOfLfHfRatio: Int = getColumnIndexOrThrow(_stmt, "lfHfRatio")
			val _columnIndexOfTransportQualityPercent: Int = getColumnIndexOrThrow(_stmt,
					"transportQualityPercent")
			val _columnIndexOfReliabilityPercent: Int = getColumnIndexOrThrow(_stmt, "reliabilityPercent")
			val _columnIndexOfVri: Int = getColumnIndexOrThrow(_stmt, "vri")
			val _columnIndexOfNri: Int = getColumnIndexOrThrow(_stmt, "nri")
			val _columnIndexOfFsi: Int = getColumnIndexOrThrow(_stmt, "fsi")
			val _columnIndexOfPsi: Int = getColumnIndexOrThrow(_stmt, "psi")
			val _columnIndexOfApi: Int = getColumnIndexOrThrow(_stmt, "api")
			val _columnIndexOfBiologicalAge: Int = getColumnIndexOrThrow(_stmt, "biologicalAge")
			val _columnIndexOfCloudRecordUuid: Int = getColumnIndexOrThrow(_stmt, "cloudRecordUuid")
			val _columnIndexOfCloudId: Int = getColumnIndexOrThrow(_stmt, "cloudId")
			val _columnIndexOfCloudDeleteToken: Int = getColumnIndexOrThrow(_stmt, "cloudDeleteToken")
			val _columnIndexOfCloudCenterId: Int = getColumnIndexOrThrow(_stmt, "cloudCenterId")
			val _columnIndexOfCloudUploadedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
					"cloudUploadedAtEpochMs")
			val _columnIndexOfReportSnapshot: Int = getColumnIndexOrThrow(_stmt, "reportSnapshot")
			val _columnIndexOfDailyForecastValues: Int = getColumnIndexOrThrow(_stmt,
					"dailyForecastValues")
			// The list grows in query order, so index 0 holds the earliest startedAtEpochMs.
			val _result: MutableList<MeasurementEntity> = mutableListOf()
			// Each step builds one MeasurementEntity. When no rows match, the loop never runs and
			// the empty list is returned.
			while (_stmt.step()) {
				val _item: MeasurementEntity
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpUserId: Long
				_tmpUserId = _stmt.getLong(_columnIndexOfUserId)
				val _tmpStartedAtEpochMs: Long
				_tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
				val _tmpDurationMs: Long
				_tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
				val _tmpSampleRateHz: Int
				_tmpSampleRateHz = _stmt.getLong(_columnIndexOfSampleRateHz).toInt()
				val _tmpRawEcg: ByteArray
				_tmpRawEcg = _stmt.getBlob(_columnIndexOfRawEcg)
				val _tmpPpgSampleRateHz: Int
				_tmpPpgSampleRateHz = _stmt.getLong(_columnIndexOfPpgSampleRateHz).toInt()
				val _tmpRawPpg: ByteArray
				_tmpRawPpg = _stmt.getBlob(_columnIndexOfRawPpg)
				val _tmpPhysiologicalDynamics: ByteArray
				_tmpPhysiologicalDynamics = _stmt.getBlob(_columnIndexOfPhysiologicalDynamics)
				val _tmpRrIntervals: ByteArray
				_tmpRrIntervals = _stmt.getBlob(_columnIndexOfRrIntervals)
				val _tmpRrClassifications: ByteArray
				_tmpRrClassifications = _stmt.getBlob(_columnIndexOfRrClassifications)
				val _tmpTotalRr: Int
				_tmpTotalRr = _stmt.getLong(_columnIndexOfTotalRr).toInt()
				val _tmpAcceptedRr: Int
				_tmpAcceptedRr = _stmt.getLong(_columnIndexOfAcceptedRr).toInt()
				val _tmpHeartRateBpm: Double
				_tmpHeartRateBpm = _stmt.getDouble(_columnIndexOfHeartRateBpm)
				val _tmpMeanRrMs: Double
				_tmpMeanRrMs = _stmt.getDouble(_columnIndexOfMeanRrMs)
				val _tmpMinRrMs: Double
				_tmpMinRrMs = _stmt.getDouble(_columnIndexOfMinRrMs)
				val _tmpMaxRrMs: Double
				_tmpMaxRrMs = _stmt.getDouble(_columnIndexOfMaxRrMs)
				val _tmpSdnnMs: Double
				_tmpSdnnMs = _stmt.getDouble(_columnIndexOfSdnnMs)
				val _tmpRmssdMs: Double
				_tmpRmssdMs = _stmt.getDouble(_columnIndexOfRmssdMs)
				val _tmpPnn50Percent: Double
				_tmpPnn50Percent = _stmt.getDouble(_columnIndexOfPnn50Percent)
				val _tmpModeMs: Double
				_tmpModeMs = _stmt.getDouble(_columnIndexOfModeMs)
				val _tmpAmplitudeOfModePercent: Double
				_tmpAmplitudeOfModePercent = _stmt.getDouble(_columnIndexOfAmplitudeOfModePercent)
				val _tmpVariationRangeMs: Double
				_tmpVariationRangeMs = _stmt.getDouble(_columnIndexOfVariationRangeMs)
				val _tmpVegetativeBalanceIndex: Double
				_tmpVegetativeBalanceIndex = _stmt.getDouble(_columnIndexOfVegetativeBalanceIndex)
				val _tmpVegetativeHeartRhythmIndex: Double
				_tmpVegetativeHeartRhythmIndex = _stmt.getDouble(_columnIndexOfVegetativeHeartRhythmIndex)
				val _tmpRegulationAdequacyIndicator: Double
				_tmpRegulationAdequacyIndicator = _stmt.getDouble(_columnIndexOfRegulationAdequacyIndicator)
				val _tmpTensionIndex: Double
				_tmpTensionIndex = _stmt.getDouble(_columnIndexOfTensionIndex)
				val _tmpVlfPower: Double
				_tmpVlfPower = _stmt.getDouble(_columnIndexOfVlfPower)
				val _tmpLfPower: Double
				_tmpLfPower = _stmt.getDouble(_columnIndexOfLfPower)
				val _tmpHfPower: Double
				_tmpHfPower = _stmt.getDouble(_columnIndexOfHfPower)
				val _tmpTotalPower: Double
				_tmpTotalPower = _stmt.getDouble(_columnIndexOfTotalPower)
				val _tmpLfHfRatio: Double
				_tmpLfHfRatio = _stmt.getDouble(_columnIndexOfLfHfRatio)
				val _tmpTransportQualityPercent: Double
				_tmpTransportQualityPercent = _stmt.getDouble(_columnIndexOfTransportQualityPercent)
				val _tmpReliabilityPercent: Double
				_tmpReliabilityPercent = _stmt.getDouble(_columnIndexOfReliabilityPercent)
				val _tmpVri: Double?
				if (_stmt.isNull(_columnIndexOfVri)) {
					_tmpVri = null
				} else {
					_tmpVri = _stmt.getDouble(_columnIndexOfVri)
				}
				val _tmpNri: Double?
				if (_stmt.isNull(_columnIndexOfNri)) {
					_tmpNri = null
				} else {
					_tmpNri = _stmt.getDouble(_columnIndexOfNri)
				}
				val _tmpFsi: Double?
				if (_stmt.isNull(_columnIndexOfFsi)) {
					_tmpFsi = null
				} else {
					_tmpFsi = _stmt.getDouble(_columnIndexOfFsi)
				}
				val _tmpPsi: Double?
				if (_stmt.isNull(_columnIndexOfPsi)) {
					_tmpPsi = null
				} else {
					_tmpPsi = _stmt.getDouble(_columnIndexOfPsi)
				}
				val _tmpApi: Double?
				if (_stmt.isNull(_columnIndexOfApi)) {
					_tmpApi = null
				} else {
					_tmpApi = _stmt.getDouble(_columnIndexOfApi)
				}
				val _tmpBiologicalAge: Int?
				if (_stmt.isNull(_columnIndexOfBiologicalAge)) {
					_tmpBiologicalAge = null
				} else {
					_tmpBiologicalAge = _stmt.getLong(_columnIndexOfBiologicalAge).toInt()
				}
				val _tmpCloudRecordUuid: String
				_tmpCloudRecordUuid = _stmt.getText(_columnIndexOfCloudRecordUuid)
				val _tmpCloudId: String?
				if (_stmt.isNull(_columnIndexOfCloudId)) {
					_tmpCloudId = null
				} else {
					_tmpCloudId = _stmt.getText(_columnIndexOfCloudId)
				}
				val _tmpCloudDeleteToken: String?
				if (_stmt.isNull(_columnIndexOfCloudDeleteToken)) {
					_tmpCloudDeleteToken = null
				} else {
					_tmpCloudDeleteToken = _stmt.getText(_columnIndexOfCloudDeleteToken)
				}
				val _tmpCloudCenterId: String?
				if (_stmt.isNull(_columnIndexOfCloudCenterId)) {
					_tmpCloudCenterId = null
				} else {
					_tmpCloudCenterId = _stmt.getText(_columnIndexOfCloudCenterId)
				}
				val _tmpCloudUploadedAtEpochMs: Long?
				if (_stmt.isNull(_columnIndexOfCloudUploadedAtEpochMs)) {
					_tmpCloudUploadedAtEpochMs = null
				} else {
					_tmpCloudUploadedAtEpochMs = _stmt.getLong(_columnIndexOfCloudUploadedAtEpochMs)
				}
				val _tmpReportSnapshot: ByteArray
				_tmpReportSnapshot = _stmt.getBlob(_columnIndexOfReportSnapshot)
				val _tmpDailyForecastValues: ByteArray
				_tmpDailyForecastValues = _stmt.getBlob(_columnIndexOfDailyForecastValues)
				// Positional arguments follow the constructor order, exactly as in getMeasurement.
				_item =
						MeasurementEntity(_tmpId,_tmpUserId,_tmpStartedAtEpochMs,_tmpDurationMs,_tmpSampleRateHz,_tmpRawEcg,_tmpPpgSampleRateHz,_tmpRawPpg,_tmpPhysiologicalDynamics,_tmpRrIntervals,_tmpRrClassifications,_tmpTotalRr,_tmpAcceptedRr,_tmpHeartRateBpm,_tmpMeanRrMs,_tmpMinRrMs,_tmpMaxRrMs,_tmpSdnnMs,_tmpRmssdMs,_tmpPnn50Percent,_tmpModeMs,_tmpAmplitudeOfModePercent,_tmpVariationRangeMs,_tmpVegetativeBalanceIndex,_tmpVegetativeHeartRhythmIndex,_tmpRegulationAdequacyIndicator,_tmpTensionIndex,_tmpVlfPower,_tmpLfPower,_tmpHfPower,_tmpTotalPower,_tmpLfHfRatio,_tmpTransportQualityPercent,_tmpReliabilityPercent,_tmpVri,_tmpNri,_tmpFsi,_tmpPsi,_tmpApi,_tmpBiologicalAge,_tmpCloudRecordUuid,_tmpCloudId,_tmpCloudDeleteToken,_tmpCloudCenterId,_tmpCloudUploadedAtEpochMs,_tmpReportSnapshot,_tmpDailyForecastValues)
				_result.add(_item)
			}
			_result
		}
	}

	/**
	 * Loads a reduced set of 34 columns per measurement: raw signals, dynamics, classifications,
	 * transport quality, cloud fields and forecast values are left out. Rows are ordered by start
	 * time and then by id, so two measurements both starting at 1000 with ids 5 and 3 come back as
	 * 3, then 5.
	 */
	override suspend fun getMeasurementComparisonsForUser(userId: Long):
			List<MeasurementComparisonProjection> = performSuspending(__db, true, false) { _connection ->
		val _sql: String = """
        |
        |        SELECT id, userId, startedAtEpochMs, durationMs, rrIntervals,
        |               totalRr, acceptedRr, heartRateBpm, meanRrMs, minRrMs, maxRrMs,
        |               sdnnMs, rmssdMs, pnn50Percent, modeMs, amplitudeOfModePercent,
        |               variationRangeMs, vegetativeBalanceIndex, vegetativeHeartRhythmIndex,
        |               regulationAdequacyIndicator, tensionIndex, vlfPower, lfPower, hfPower,
        |               totalPower, lfHfRatio, reliabilityPercent,
        |               vri, nri, fsi, psi, api, biologicalAge, reportSnapshot
        |        FROM measurements
        |        WHERE userId = ?
        |        ORDER BY startedAtEpochMs ASC, id ASC
        |        
        """.trimMargin()
		// The statement is closed by use once the list is built.
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			// Only the user id is bound; the ordering comes from the SQL.
			_stmt.bindLong(_argIndex, userId)
			// The result holds projections rather than entities, so no full row is ever read here.
			val _result: MutableList<MeasurementComparisonProjection> = mutableListOf()
			while (_stmt.step()) {
				val _item: MeasurementComparisonProjection
				val _tmpId: Long
				// Columns are read by fixed position, 0 to 33, following the SELECT list.
				// Inserting a column into that list shifts every later index and must be mirrored
				// in each read below.
				_tmpId = _stmt.getLong(0)
				val _tmpUserId: Long
				_tmpUserId = _stmt.getLong(1)
				val _tmpStartedAtEpochMs: Long
				_tmpStartedAtEpochMs = _stmt.getLong(2)
				val _tmpDurationMs: Long
				_tmpDurationMs = _stmt.getLong(3)
				val _tmpRrIntervals: ByteArray
				// Position 4 is the RR interval blob, the only signal data included in the
				// comparison rows.
				_tmpRrIntervals = _stmt.getBlob(4)
				val _tmpTotalRr: Int
				// RR counts are narrowed from Long to Int in the same way as in the full reads.
				_tmpTotalRr = _stmt.getLong(5).toInt()
				val _tmpAcceptedRr: Int
				_tmpAcceptedRr = _stmt.getLong(6).toInt()
				val _tmpHeartRateBpm: Double
				_tmpHeartRateBpm = _stmt.getDouble(7)
				val _tmpMeanRrMs: Double
				_tmpMeanRrMs = _stmt.getDouble(8)
				val _tmpMinRrMs: Double
				_tmpMinRrMs = _stmt.getDouble(9)
				val _tmpMaxRrMs: Double
				_tmpMaxRrMs = _stmt.getDouble(10)
				val _tmpSdnnMs: Double
				_tmpSdnnMs = _stmt.getDouble(11)
				val _tmpRmssdMs: Double
				_tmpRmssdMs = _stmt.getDouble(12)
				val _tmpPnn50Percent: Double
				_tmpPnn50Percent = _stmt.getDouble(13)
				val _tmpModeMs: Double
				_tmpModeMs = _stmt.getDouble(14)
				val _tmpAmplitudeOfModePercent: Double
				_tmpAmplitudeOfModePercent = _stmt.getDouble(15)
				val _tmpVariationRangeMs: Double
				_tmpVariationRangeMs = _stmt.getDouble(16)
				val _tmpVegetativeBalanceIndex: Double
				_tmpVegetativeBalanceIndex = _stmt.getDouble(17)
				val _tmpVegetativeHeartRhythmIndex: Double
				_tmpVegetativeHeartRhythmIndex = _stmt.getDouble(18)
				val _tmpRegulationAdequacyIndicator: Double
				_tmpRegulationAdequacyIndicator = _stmt.getDouble(19)
				val _tmpTensionIndex: Double
				_tmpTensionIndex = _stmt.getDouble(20)
				val _tmpVlfPower: Double
				_tmpVlfPower = _stmt.getDouble(21)
				val _tmpLfPower: Double
				_tmpLfPower = _stmt.getDouble(22)
				val _tmpHfPower: Double
				_tmpHfPower = _stmt.getDouble(23)
				val _tmpTotalPower: Double
				_tmpTotalPower = _stmt.getDouble(24)
				val _tmpLfHfRatio: Double
				_tmpLfHfRatio = _stmt.getDouble(25)
				val _tmpReliabilityPercent: Double
				// Position 26 is reliabilityPercent, because transportQualityPercent is not
				// selected; from here on the indices differ from the entity's own column order.
				_tmpReliabilityPercent = _stmt.getDouble(26)
				// Positions 27 to 32 may be NULL, so each is tested with isNull before reading and
				// becomes null when empty.
				val _tmpVri: Double?
				if (_stmt.isNull(27)) {
					_tmpVri = null
				} else {
					_tmpVri = _stmt.getDouble(27)
				}
				val _tmpNri: Double?
				if (_stmt.isNull(28)) {
					_tmpNri = null
				} else {
					_tmpNri = _stmt.getDouble(28)
				}
				val _tmpFsi: Double?
				if (_stmt.isNull(29)) {
					_tmpFsi = null
				} else {
					_tmpFsi = _stmt.getDouble(29)
				}
				val _tmpPsi: Double?
				if (_stmt.isNull(30)) {
					_tmpPsi = null
				} else {
					_tmpPsi = _stmt.getDouble(30)
				}
				val _tmpApi: Double?
				if (_stmt.isNull(31)) {
					_tmpApi = null
				} else {
					_tmpApi = _stmt.getDouble(31)
				}
				val _tmpBiologicalAge: Int?
				if (_stmt.isNull(32)) {
					_tmpBiologicalAge = null
				} else {
					// biologicalAge at position 32 is narrowed to Int only when present.
					_tmpBiologicalAge = _stmt.getLong(32).toInt()
				}
				val _tmpReportSnapshot: ByteArray
				// Position 33, the last selected column, is the report snapshot blob.
				_tmpReportSnapshot = _stmt.getBlob(33)
				// The 34 values are passed in SELECT order, which must also be the
				// MeasurementComparisonProjection constructor order.
				_item =
						MeasurementComparisonProjection(_tmpId,_tmpUserId,_tmpStartedAtEpochMs,_tmpDurationMs,_tmpRrIntervals,_tmpTotalRr,_tmpAcceptedRr,_tmpHeartRateBpm,_tmpMeanRrMs,_tmpMinRrMs,_tmpMaxRrMs,_tmpSdnnMs,_tmpRmssdMs,_tmpPnn50Percent,_tmpModeMs,_tmpAmplitudeOfModePercent,_tmpVariationRangeMs,_tmpVegetativeBalanceIndex,_tmpVegetativeHeartRhythmIndex,_tmpRegulationAdequacyIndicator,_tmpTensionIndex,_tmpVlfPower,_tmpLfPower,_tmpHfPower,_tmpTotalPower,_tmpLfHfRatio,_tmpReliabilityPercent,_tmpVri,_tmpNri,_tmpFsi,_tmpPsi,_tmpApi,_tmpBiologicalAge,_tmpReportSnapshot)
				_result.add(_item)
			}
			_result
		}
	}

	/**
	 * Watches both measurements and users, so a new measurement and also a renamed user each cause
	 * a fresh list to be emitted. The inner join drops any measurement whose userId has no users
	 * row, and results run newest first.
	 */
	override fun observeMeasurementsForUser(userId: Long): Flow<List<MeasurementSummary>> =
			createFlow(__db, false, arrayOf("measurements", "users")) { _connection ->
		val _sql: String = """
        |
        |        SELECT measurements.id, measurements.userId, users.fullName,
        |               measurements.startedAtEpochMs, measurements.durationMs,
        |               measurements.heartRateBpm, measurements.reliabilityPercent,
        |               measurements.fsi, measurements.cloudId
        |        FROM measurements
        |        INNER JOIN users ON users.id = measurements.userId
        |        WHERE measurements.userId = ?
        |        ORDER BY measurements.startedAtEpochMs DESC
        |        
        """.trimMargin()
		// The flow's block prepares the statement again on each re-query and closes it with use
		// afterwards.
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			// The user id fills the only placeholder, in the WHERE clause.
			_stmt.bindLong(_argIndex, userId)
			// Every emission is a newly built list, and no rows gives an empty list.
			val _result: MutableList<MeasurementSummary> = mutableListOf()
			while (_stmt.step()) {
				val _item: MeasurementSummary
				val _tmpId: Long
				// Columns are read by position 0 to 8 in SELECT order, starting with the
				// measurement id and user id.
				_tmpId = _stmt.getLong(0)
				val _tmpUserId: Long
				_tmpUserId = _stmt.getLong(1)
				val _tmpUserName: String
				// Position 2 is users.fullName from the join, stored in the summary's user name
				// field.
				_tmpUserName = _stmt.getText(2)
				val _tmpStartedAtEpochMs: Long
				_tmpStartedAtEpochMs = _stmt.getLong(3)
				val _tmpDurationMs: Long
				_tmpDurationMs = _stmt.getLong(4)
				val _tmpHeartRateBpm: Double
				_tmpHeartRateBpm = _stmt.getDouble(5)
				val _tmpReliabilityPercent: Double
				_tmpReliabilityPercent = _stmt.getDouble(6)
				// fsi may be NULL, and in that case the summary carries null.
				val _tmpFsi: Double?
				if (_stmt.isNull(7)) {
					_tmpFsi = null
				} else {
					_tmpFsi = _stmt.getDouble(7)
				}
				// cloudId at position 8 is null for measurements without a stored cloud id.
				val _tmpCloudId: String?
				if (_stmt.isNull(8)) {
					_tmpCloudId = null
				} else {
					_tmpCloudId = _stmt.getText(8)
				}
				// The nine values are passed in SELECT order to the MeasurementSummary
				// constructor.
				_item =
						MeasurementSummary(_tmpId,_tmpUserId,_tmpUserName,_tmpStartedAtEpochMs,_tmpDurationMs,_tmpHeartRateBpm,_tmpReliabilityPercent,_tmpFsi,_tmpCloudId)
				_result.add(_item)
			}
			_result
		}
	}

	/**
	 * Like observeMeasurementsForUser, but covering all users and capped by limit. A limit of 0
	 * emits empty lists, and in SQLite a negative LIMIT means no cap at all.
	 */
	override fun observeRecentMeasurements(limit: Int): Flow<List<MeasurementSummary>> =
			createFlow(__db, false, arrayOf("measurements", "users")) { _connection ->
		val _sql: String = """
        |
        |        SELECT measurements.id, measurements.userId, users.fullName,
        |               measurements.startedAtEpochMs, measurements.durationMs,
        |               measurements.heartRateBpm, measurements.reliabilityPercent,
        |               measurements.fsi, measurements.cloudId
        |        FROM measurements
        |        INNER JOIN users ON users.id = measurements.userId
        |        ORDER BY measurements.startedAtEpochMs DESC
        |        LIMIT ?
        |        
        """.trimMargin()
		_connection.prepare(_sql).use { _stmt ->
			var _argIndex: Int = 1
			// limit is widened from Int to Long to fill the LIMIT placeholder, the only argument
			// in this query.
			_stmt.bindLong(_argIndex, limit.toLong())
			// The list holds at most limit rows, newest first, and is rebuilt on every change to
			// either watched table.
			val _result: MutableList<MeasurementSummary> = mutableListOf()
			while (_stmt.step()) {
				val _item: MeasurementSummary
				val _tmpId: Long
				// Columns are read by the same positions as in observeMeasurementsForUser, because
				// both queries share one SELECT list.
				_tmpId = _stmt.getLong(0)
				val _tmpUserId: Long
				_tmpUserId = _stmt.getLong(1)
				val _tmpUserName: String
				_tmpUserName = _stmt.getText(2)
				val _tmpStartedAtEpochMs: Long
				_tmpStartedAtEpochMs = _stmt.getLong(3)
				val _tmpDurationMs: Long
				_tmpDurationMs = _stmt.getLong(4)
				val _tmpHeartRateBpm: Double
				_tmpHeartRateBpm = _stmt.getDouble(5)
				val _tmpReliabilityPercent: Double
				_tmpReliabilityPercent = _stmt.getDouble(6)
				// fsi and cloudId use the isNull check, so missing values arrive as null rather
				// than as 0.0 or empty text.
				val _tmpFsi: Double?
				if (_stmt.isNull(7)) {
					_tmpFsi = null
				} else {
					_tmpFsi = _stmt.getDouble(7)
				}
				val _tmpCloudId: String?
				if (_stmt.isNull(8)) {
					_tmpCloudId = null
				} else {
					_tmpCloudId = _stmt.getText(8)
				}
				// Positional arguments match the MeasurementSummary constructor order.
				_item =
						MeasurementSummary(_tmpId,_tmpUserId,_tmpUserName,_tmpStartedAtEpochMs,_tmpDurationMs,_tmpHeartRateBpm,_tmpReliabilityPercent,_tmpFsi,_tmpCloudId)
				_result.add(_item)
			}
			_result
		}
	}

	/**
	 * Companion object holding the class-level list of type converters.
	 */
	public companion object {
		/**
		 * Returns an empty list, because every column here maps directly to a Long, Double, text
		 * or blob value with no converter in between.
		 */
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
