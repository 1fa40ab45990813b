/*
 * Classifies a Drive change as either a file write or a deletion.
 */
package ru.cynetra.safediary.sync

enum class ChangeType {
    FILE_ADDED_OR_MODIFIED,
    FILE_DELETED;
}
