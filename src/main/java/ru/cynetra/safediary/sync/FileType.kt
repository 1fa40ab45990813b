/*
 * Classifies Drive files by name: names starting with "entry-" are ENTRY and all others are
 * ATTACHMENT, so getByName never yields UNKNOWN.
 */
package ru.cynetra.safediary.sync

@Suppress("EnumEntryName")
enum class FileType() {

    UNKNOWN,

    ENTRY,

    ATTACHMENT;

    companion object {
        fun getByName(fileName: String): FileType {
            return if (fileName.startsWith("entry-")) ENTRY else ATTACHMENT
        }
    }
}
