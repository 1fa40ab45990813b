/*
 * Room row in entries_to_delete holding a file id and attachment strings.
 */
package ru.cynetra.safediary.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "entries_to_delete")
data class EntryToBeDeleted(
        var fileId: String,
        var attachments: List<String>
) {
      @PrimaryKey
      var id: Long? = null
}
