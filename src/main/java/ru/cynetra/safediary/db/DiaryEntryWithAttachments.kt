/*
 * Room query result that embeds one DiaryEntry with the attachments and locations whose ownerId
 * equals that entry's id.
 */
package ru.cynetra.safediary.db

import androidx.room.Embedded
import androidx.room.Relation

data class DiaryEntryWithAttachments(
        @Embedded
        val diaryEntry: DiaryEntry,
        @Relation(parentColumn = "id", entityColumn = "ownerId")
        val attachments: List<DiaryAttachment>,
        @Relation(parentColumn = "id", entityColumn = "ownerId")
        val locations: List<DiaryLocation>
)
