/*
 * Holds one change-feed item; name and version are filled only for files that were not deleted.
 */
package ru.cynetra.safediary.sync

data class DriveChange (
    val type: ChangeType,
    val fileId: String,
    val fileName: String = "",
    val version: Long = 0
)
