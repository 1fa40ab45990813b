/*
 * Holds the reminder days, time, title and text being edited, with the days and time starting from
 * Settings, then writes them back and schedules the reminder.
 */
package ru.cynetra.safediary.fragments.models

import androidx.lifecycle.ViewModel
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.notifications.reminder.DiaryReminder

class ReminderModel:ViewModel() {
    var selectedDays = Settings.reminderDays
    var selectedTime = Settings.reminderTime
    var text:String? = null
    var title:String? = null
    fun saveReminderSettings() {
        Settings.reminderDays = selectedDays
        Settings.reminderTime = selectedTime
        // A null text or title leaves the stored value unchanged.
        text?.let {
            Settings.reminderNotifText = it
        }
        title?.let{
            Settings.reminderNotifTitle = it
        }
        DiaryReminder.scheduleReminder()
    }
}
