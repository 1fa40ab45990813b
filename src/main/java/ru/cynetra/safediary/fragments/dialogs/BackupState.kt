/*
 * Lists the stages and end results of backup and restore runs.
 */
package ru.cynetra.safediary.fragments.dialogs

enum class BackupState {
    NOT_STARTED, BACKUP_IN_PROGRESS, BEFORE_RESTORE, RESTORE_IN_PROGRESS, RESTORE_ERROR, BACKUP_ERROR, RESTORE_COMPLETED, BACKUP_COMPLETED, CANCELED
}
