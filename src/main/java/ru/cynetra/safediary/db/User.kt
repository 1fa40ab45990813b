package ru.cynetra.safediary.db

/**
 * firstSyncDone starts false; _id and lastSyncTime start at zero.
 */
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
    var _id: Int = 0

    /**
     * time of a last sync
     */
    var lastSyncTime: Long = 0
}
