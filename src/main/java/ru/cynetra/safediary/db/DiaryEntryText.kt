package ru.cynetra.safediary.db

/**
 * Text and tags of an entry; rowid may be null.
 */
class DiaryEntryText(
    var rowid: Long?,
    var text: String,
    var tags: List<String>
)
