/*
 * Pairs a sync state with the time of the last sync.
 */
package ru.cynetra.safediary.sync

data class UserSyncState(
    var state: SyncState,
    var lastSyncTime: Long
)
