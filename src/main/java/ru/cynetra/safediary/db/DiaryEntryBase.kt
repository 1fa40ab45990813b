package ru.cynetra.safediary.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.fasterxml.jackson.annotation.JsonIgnore

@Entity(tableName = "diary_entries")
open class DiaryEntryBase(
    /**
     * id in database
     */
    @JsonIgnore
    @PrimaryKey
    var id: Long?,
    var date: Long,
    @JsonIgnore
    var mainImage: String,
    var mood: Int,
    @JsonIgnore
    var fileId: String?,
    @JsonIgnore
    @ColumnInfo(name = "syncVersion")
    var version: Long,
    /**
     * if this entry is changed locally
     */
    @JsonIgnore
    @ColumnInfo(name = "sync")
    @field:TypeConverters(SyncConverter::class)
    var syncNeeded: Boolean,
    var format: Int = DiaryEntry.CURRENT_FORMAT
) {
    var background: Int? = null

    /**
     * original id in database
     */
    @JsonIgnore
    var originalId: Long = 0

    /**
     * if the entry is pinned
     */
    var pinned = false

    @JsonIgnore
    var rawData: String? = null

    /**
     * if this entry is selected
     */
    @JsonIgnore
    @Ignore
    var selected: Boolean = false
    /**
     * Both lists start empty, never null.
     */
    @Ignore
    var attachments: MutableList<DiaryAttachment> = ArrayList()
    @Ignore
    var locations: MutableList<DiaryLocation> = ArrayList()

    /**
     * main attachment type of the entry
     */
    @JsonIgnore
    var mainAttachmentType: AttachmentType = AttachmentType.IMAGE

    /**
     * font size for this entry
     */
    var fontSize = -1

    /**
     * font id for this entry
     */
    var fontId = -1
}
