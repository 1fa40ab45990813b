package ru.cynetra.safediary.notifications.reminder

/**
 * Reminder tag for tasks identification
 */
internal const val REMINDER_TAG = "reminder_tag"
