package ru.cynetra.safediary.db

import com.fasterxml.jackson.annotation.JsonIgnore

open class DiaryEntryBase(
    /**
     * id in database
     */
    @JsonIgnore
    var id: Long?,
    var date: Long,
    @JsonIgnore
    var mainImage: String,
    var mood: Int,
    @JsonIgnore
    var fileId: String?,
    @JsonIgnore
    var version: Long,
    /**
     * if this entry is changed locally
     */
    @JsonIgnore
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
    var selected: Boolean = false
    /**
     * Both lists start empty, never null.
     */
    var attachments: List<DiaryAttachment> = ArrayList()
    var locations: List<DiaryLocation> = ArrayList()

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
