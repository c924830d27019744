/*
 * Room access to stored percentages: every row at once, and an insert that overwrites any row with
 * the same uri.
 */
package app.shared.core.calculator

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PercentageDao {

    @Query("SELECT * FROM PercentageItem")
    suspend fun getAll(): List<PercentageItem>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: PercentageItem)
}
