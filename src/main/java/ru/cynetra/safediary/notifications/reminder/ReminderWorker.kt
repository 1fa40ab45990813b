/*
 * Runs each scheduled reminder. It logs how far the start drifted from the planned time, then
 * posts the notification only if today is a chosen day and the app's activity is not visible.
 * After that it queues the next day's run. Title and text come from Settings, falling back to
 * string resources when unset.
 */
package ru.cynetra.safediary.notifications.reminder

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlin.math.abs
import org.apache.commons.lang3.time.DurationFormatUtils
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.log
import ru.cynetra.safediary.notifications.showReminderNotification

/**
 * Воркер для ежедневного напоминания в журнал
 */
class ReminderWorker(var context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val expectedTime = inputData.getLong("expected_time", 0)
        // The absolute gap is logged, so early and late starts read alike.
        val timeDiff = DurationFormatUtils.formatDurationHMS(
                abs(System.currentTimeMillis() - expectedTime))
        log.d("ReminderWorker started. timeDiff: $timeDiff")
        val currentDay = Weekday.getCurrentDay()
        if (Settings.reminderDays.contains(currentDay)) {
            val title = Settings.reminderNotifTitle ?: context.getString(R.string.reminder_title)
            val body = Settings.reminderNotifText ?: context.getString(R.string.reminder_text)
            if (Application.isActivityVisible()) {
                log.w("Skip reminder notification. Activity is visible")
            } else {
                Application.logEvent("diary_reminder", null)
                showReminderNotification(title, body)
            }
        } else {
            log.w("Skip reminder notification. Current day: $currentDay Scheduled days: ${Settings.reminderDays}")
        }

        //Scheduling next reminder
        DiaryReminder.scheduleReminder()

        return Result.success()
    }
}
