/*
 * Room entity storing text and a tag list; property rowid is stored under column id.
 */
package ru.cynetra.safediary.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "diary_entries_text")
class DiaryEntryText(
    @PrimaryKey
    @ColumnInfo(name = "id")
    var rowid: Long?,
    var text: String,
    var tags: List<String>
)
