package com.nortatra.biomatrixscan.data.local

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/** The app's database file; BioMatrixDatabase_Impl holds its schema, version 7. */
@Database(entities = [UserEntity::class, MeasurementEntity::class], version = 7)
abstract class BioMatrixDatabase : RoomDatabase() {
    abstract fun dao(): BioMatrixDao

    companion object {
        private const val NAME = "biomatrix_scan.db"

        @Volatile
        private var instance: BioMatrixDatabase? = null

        /** One instance per process. A new database gets the example journal from the assets. */
        fun get(context: Context): BioMatrixDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, BioMatrixDatabase::class.java, NAME)
                .addCallback(object : Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        // The seeder validates the whole asset before it writes, so a bad asset
                        // leaves an empty database.
                        runCatching {
                            context.applicationContext.assets.open(FirstInstallExampleSeeder.ASSET).use {
                                FirstInstallExampleSeeder.seed(it, db)
                            }
                        }.onFailure { Log.w("BioMatrixDatabase", "Example journal not seeded", it) }
                    }
                })
                .build()
                .also { instance = it }
        }
    }
}
