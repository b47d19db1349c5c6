/*
 * Implements the Room database for two tables, users and measurements, where each measurement row
 * points to a user through userId and is removed with that user. Room uses createOpenDelegate when
 * it opens the file. createAllTables builds the schema for a fresh file. onValidateSchema compares
 * the live tables with the expected columns, indices and foreign keys. onOpen switches on foreign
 * keys and starts the invalidation tracker. The invalidation tracker and clearAllTables both list
 * the same two tables by name, so a table added to the schema has to be added in the CREATE
 * statements, in validation and in both of those lists. The one DAO is built lazily and then
 * shared.
 */
package com.nortatra.biomatrixscan.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * The suppressions cover the underscore in the class name and the underscore-prefixed local
 * variables used throughout.
 */
@Suppress("ClassName", "LocalVariableName")
public class BioMatrixDatabase_Impl : BioMatrixDatabase() {
  /**
   * The DAO is created on the first dao() call and kept for the life of this database object.
   * Kotlin's default lazy mode is synchronized, so two threads calling dao() at once still get a
   * single instance.
   */
  private val _bioMatrixDao: Lazy<BioMatrixDao> = lazy {
    BioMatrixDao_Impl(this)
  }

  /**
   * Room compares the version 7 given here with the version stored in the file to decide whether
   * to create, migrate or simply open it. The first hash string must equal the one that
   * createAllTables writes into room_master_table.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The object holds no fields; every callback works only on the connection it is passed.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
        "36c779e39105b054cb9cbc958bc66dfd", "d57049d0d6d138148be7e7d58dfd1984") {
      // Room calls this when it builds the schema from nothing. IF NOT EXISTS leaves any table
      // already present untouched. Each DEFAULT written in these statements must agree with the
      // default text passed to TableInfo.Column in onValidateSchema. For example, birthMonth
      // defaults to 1 in both places.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only id, the primary key, is filled in automatically. fullName, birthYear, notes and
        // createdAtEpochMs have no default, so every insert must supply them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fullName` TEXT NOT NULL, `birthYear` INTEGER NOT NULL, `birthMonth` INTEGER NOT NULL DEFAULT 1, `birthDay` INTEGER NOT NULL DEFAULT 1, `gender` TEXT NOT NULL DEFAULT '', `email` TEXT NOT NULL DEFAULT '', `telephone` TEXT NOT NULL DEFAULT '', `notes` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `cloudUuid` TEXT NOT NULL DEFAULT '')")
        // A non-unique index, so several users may share the same cloudUuid value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_users_cloudUuid` ON `users` (`cloudUuid`)")
        // ON DELETE CASCADE deletes a user's measurements when the user row is deleted, but only
        // while foreign-key enforcement is on, which onOpen arranges. The columns without NOT NULL
        // (vri to biologicalAge and cloudId to cloudUploadedAtEpochMs) are the only ones that may
        // hold NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `measurements` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `sampleRateHz` INTEGER NOT NULL, `rawEcg` BLOB NOT NULL, `ppgSampleRateHz` INTEGER NOT NULL DEFAULT 0, `rawPpg` BLOB NOT NULL DEFAULT X'', `physiologicalDynamics` BLOB NOT NULL DEFAULT X'', `rrIntervals` BLOB NOT NULL, `rrClassifications` BLOB NOT NULL DEFAULT X'', `totalRr` INTEGER NOT NULL, `acceptedRr` INTEGER NOT NULL, `heartRateBpm` REAL NOT NULL, `meanRrMs` REAL NOT NULL, `minRrMs` REAL NOT NULL, `maxRrMs` REAL NOT NULL, `sdnnMs` REAL NOT NULL, `rmssdMs` REAL NOT NULL, `pnn50Percent` REAL NOT NULL, `modeMs` REAL NOT NULL, `amplitudeOfModePercent` REAL NOT NULL, `variationRangeMs` REAL NOT NULL, `vegetativeBalanceIndex` REAL NOT NULL, `vegetativeHeartRhythmIndex` REAL NOT NULL, `regulationAdequacyIndicator` REAL NOT NULL, `tensionIndex` REAL NOT NULL, `vlfPower` REAL NOT NULL, `lfPower` REAL NOT NULL, `hfPower` REAL NOT NULL, `totalPower` REAL NOT NULL, `lfHfRatio` REAL NOT NULL, `transportQualityPercent` REAL NOT NULL DEFAULT 0.0, `reliabilityPercent` REAL NOT NULL, `vri` REAL, `nri` REAL, `fsi` REAL, `psi` REAL, `api` REAL, `biologicalAge` INTEGER, `cloudRecordUuid` TEXT NOT NULL DEFAULT '', `cloudId` TEXT, `cloudDeleteToken` TEXT, `cloudCenterId` TEXT, `cloudUploadedAtEpochMs` INTEGER, `reportSnapshot` BLOB NOT NULL DEFAULT X'', `dailyForecastValues` BLOB NOT NULL DEFAULT X'', FOREIGN KEY(`userId`) REFERENCES `users`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The foreign-key column is indexed so the cascade on a user delete can find that user's
        // child rows without scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_measurements_userId` ON `measurements` (`userId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_measurements_startedAtEpochMs` ON `measurements` (`startedAtEpochMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_measurements_cloudRecordUuid` ON `measurements` (`cloudRecordUuid`)")
        // Unique over the pair, so two rows cannot share the same non-null cloudCenterId and
        // cloudId. SQLite treats NULLs as distinct in a unique index, so any number of rows whose
        // cloudId is NULL are accepted.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_measurements_cloudCenterId_cloudId` ON `measurements` (`cloudCenterId`, `cloudId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row at this id, holding the same hash passed to the
        // delegate, so a later open can compare the two.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '36c779e39105b054cb9cbc958bc66dfd')")
      }

      // Only the two entity tables are dropped. room_master_table stays, and its row is
      // overwritten when createAllTables runs again.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `measurements`")
      }

      // Nothing beyond createAllTables runs when the database is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before migrations run. No FTS table is declared in
      // this schema, so there is only something to drop if such triggers exist in the file.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after migrations; checking the result is left to onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for users and then measurements, and compares each with what
      // read() finds in the file. The first mismatch returns false with a message holding both the
      // expected and the found descriptions, and any later table is not checked. Entries are kept
      // in maps and sets that are compared by content, so the order they are added in does not
      // matter.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the column name, its SQL type, the not-null flag, its position in the
        // primary key (1 for the single key column, 0 for every other column), the default text
        // and the origin marker.
        _columnsUsers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("fullName", TableInfo.Column("fullName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("birthYear", TableInfo.Column("birthYear", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is given as SQL text, so "1" here stands for DEFAULT 1 in the CREATE
        // statement. A column that has a default in one place but not the other makes validation
        // fail.
        _columnsUsers.put("birthMonth", TableInfo.Column("birthMonth", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("birthDay", TableInfo.Column("birthDay", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("gender", TableInfo.Column("gender", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("email", TableInfo.Column("email", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("telephone", TableInfo.Column("telephone", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("cloudUuid", TableInfo.Column("cloudUuid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        // users has no foreign keys, so this set stays empty and the table found in the file must
        // have none either.
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesUsers.add(TableInfo.Index("index_users_cloudUuid", false, listOf("cloudUuid"), listOf("ASC")))
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        val _existingUsers: TableInfo = read(connection, "users")
        // Any difference in a column, an index or a foreign key makes the two TableInfo objects
        // unequal.
        if (!_infoUsers.equals(_existingUsers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |users(com.nortatra.biomatrixscan.data.local.UserEntity).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        // Column details for measurements follow the same pattern as for users and must mirror the
        // CREATE statement field by field.
        val _columnsMeasurements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMeasurements.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("userId", TableInfo.Column("userId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("startedAtEpochMs", TableInfo.Column("startedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("sampleRateHz", TableInfo.Column("sampleRateHz", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("rawEcg", TableInfo.Column("rawEcg", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("ppgSampleRateHz", TableInfo.Column("ppgSampleRateHz", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("rawPpg", TableInfo.Column("rawPpg", "BLOB", true, 0, "X''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("physiologicalDynamics", TableInfo.Column("physiologicalDynamics", "BLOB", true, 0, "X''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("rrIntervals", TableInfo.Column("rrIntervals", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("rrClassifications", TableInfo.Column("rrClassifications", "BLOB", true, 0, "X''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("totalRr", TableInfo.Column("totalRr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("acceptedRr", TableInfo.Column("acceptedRr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("heartRateBpm", TableInfo.Column("heartRateBpm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("meanRrMs", TableInfo.Column("meanRrMs", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("minRrMs", TableInfo.Column("minRrMs", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("maxRrMs", TableInfo.Column("maxRrMs", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("sdnnMs", TableInfo.Column("sdnnMs", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("rmssdMs", TableInfo.Column("rmssdMs", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("pnn50Percent", TableInfo.Column("pnn50Percent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("modeMs", TableInfo.Column("modeMs", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("amplitudeOfModePercent", TableInfo.Column("amplitudeOfModePercent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("variationRangeMs", TableInfo.Column("variationRangeMs", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("vegetativeBalanceIndex", TableInfo.Column("vegetativeBalanceIndex", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("vegetativeHeartRhythmIndex", TableInfo.Column("vegetativeHeartRhythmIndex", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("regulationAdequacyIndicator", TableInfo.Column("regulationAdequacyIndicator", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("tensionIndex", TableInfo.Column("tensionIndex", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("vlfPower", TableInfo.Column("vlfPower", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("lfPower", TableInfo.Column("lfPower", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("hfPower", TableInfo.Column("hfPower", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("totalPower", TableInfo.Column("totalPower", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("lfHfRatio", TableInfo.Column("lfHfRatio", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("transportQualityPercent", TableInfo.Column("transportQualityPercent", "REAL", true, 0, "0.0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("reliabilityPercent", TableInfo.Column("reliabilityPercent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // A false not-null flag marks the nullable columns. If one of these were NOT NULL in the
        // file, or the reverse, validation would fail.
        _columnsMeasurements.put("vri", TableInfo.Column("vri", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("nri", TableInfo.Column("nri", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("fsi", TableInfo.Column("fsi", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("psi", TableInfo.Column("psi", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("api", TableInfo.Column("api", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("biologicalAge", TableInfo.Column("biologicalAge", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("cloudRecordUuid", TableInfo.Column("cloudRecordUuid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("cloudId", TableInfo.Column("cloudId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("cloudDeleteToken", TableInfo.Column("cloudDeleteToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("cloudCenterId", TableInfo.Column("cloudCenterId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("cloudUploadedAtEpochMs", TableInfo.Column("cloudUploadedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("reportSnapshot", TableInfo.Column("reportSnapshot", "BLOB", true, 0, "X''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("dailyForecastValues", TableInfo.Column("dailyForecastValues", "BLOB", true, 0, "X''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeasurements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the parent table, the ON DELETE action, the ON UPDATE action, then the
        // child and parent column lists. They match the FOREIGN KEY clause in createAllTables.
        _foreignKeysMeasurements.add(TableInfo.ForeignKey("users", "CASCADE", "NO ACTION", listOf("userId"), listOf("id")))
        val _indicesMeasurements: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMeasurements.add(TableInfo.Index("index_measurements_userId", false, listOf("userId"), listOf("ASC")))
        _indicesMeasurements.add(TableInfo.Index("index_measurements_startedAtEpochMs", false, listOf("startedAtEpochMs"), listOf("ASC")))
        _indicesMeasurements.add(TableInfo.Index("index_measurements_cloudRecordUuid", false, listOf("cloudRecordUuid"), listOf("ASC")))
        // The true flag marks this index as unique, and the column order cloudCenterId, cloudId
        // must match the CREATE UNIQUE INDEX statement.
        _indicesMeasurements.add(TableInfo.Index("index_measurements_cloudCenterId_cloudId", true, listOf("cloudCenterId", "cloudId"), listOf("ASC", "ASC")))
        val _infoMeasurements: TableInfo = TableInfo("measurements", _columnsMeasurements, _foreignKeysMeasurements, _indicesMeasurements)
        val _existingMeasurements: TableInfo = read(connection, "measurements")
        if (!_infoMeasurements.equals(_existingMeasurements)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |measurements(com.nortatra.biomatrixscan.data.local.MeasurementEntity).
              | Expected:
              |""".trimMargin() + _infoMeasurements + """
              |
              | Found:
              |""".trimMargin() + _existingMeasurements)
        }
        // Both tables matched, so no message is attached.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker watches both tables so that observers of either one are told about writes. There
   * are no shadow tables or views in this schema, so both maps stay empty.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "measurements")
  }

  public override fun clearAllTables() {
    // Passing true tells Room that these tables are linked by a foreign key, so foreign-key checks
    // are deferred until the clear commits. Both tables are emptied in the same call.
    super.performClear(true, "users", "measurements")
  }

  /**
   * Maps the DAO type to the converter classes its implementation reports. Room uses this map to
   * check that each required converter has been supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BioMatrixDao::class, BioMatrixDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration spec classes are declared, so this set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations are declared, so this class adds nothing to the migration path from earlier
   * versions to version 7.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call after the first returns the same DAO instance.
   */
  public override fun dao(): BioMatrixDao = _bioMatrixDao.value
}
