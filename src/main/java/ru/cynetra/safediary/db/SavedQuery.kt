package ru.cynetra.safediary.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A search query the user saved.
 */
@Entity(tableName = "saved_queries")
class SavedQuery(
    /**
     * id in database
     */
    @PrimaryKey
    var id: Long?,

    var query: String
)
