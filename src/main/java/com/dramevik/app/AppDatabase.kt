/*
 * Room database holding only the PercentageItem table, at schema version 1, reached through its
 * PercentageDao.
 */
package com.dramevik.app

import androidx.room.Database
import androidx.room.RoomDatabase
import app.shared.core.calculator.PercentageDao
import app.shared.core.calculator.PercentageItem

@Database(entities = [PercentageItem::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun percentageDao(): PercentageDao
}
