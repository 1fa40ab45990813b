package ru.cynetra.safediary.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * firstSyncDone starts false; _id and lastSyncTime start at zero.
 */
@Entity(tableName = "users")
class User(
    /**
     * user's name
     */
    var displayName: String,

    var email: String,

    var avatar: String,

    var id: String,

    var pageToken: String,

    var firstSyncDone: Boolean = false
) {

    /**
     * id in database
     */
    @PrimaryKey
    var _id: Int = 0

    /**
     * time of a last sync
     */
    var lastSyncTime: Long = 0
}
