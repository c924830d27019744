package app.shared.core.calculator

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The success percentage of one video, keyed by its uri string.
 */
@Entity
data class PercentageItem(
    @PrimaryKey val uri: String,
    val percentage: Float
)
