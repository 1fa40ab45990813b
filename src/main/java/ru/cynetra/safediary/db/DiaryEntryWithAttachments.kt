package ru.cynetra.safediary.db

/**
 * As a data class, equality compares the entry and both lists.
 */
data class DiaryEntryWithAttachments(
        val diaryEntry: DiaryEntry,
        val attachments: List<DiaryAttachment>,
        val locations: List<DiaryLocation>
)
