/*
 * Keeps one pending WorkManager job, tagged REMINDER_TAG, that runs ReminderWorker at the daily
 * time stored in Settings. scheduleReminder cancels every tagged job before enqueuing the next, so
 * repeated calls still leave a single job. The worker calls it again after each run, which chains
 * the days together. setEnabled switches between scheduling and cancelling. init turns the
 * reminder off in both WorkManager and Settings when the system blocks the channel.
 */
package ru.cynetra.safediary.notifications.reminder

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.log
import ru.cynetra.safediary.notifications.Chanel
import ru.cynetra.safediary.notifications.isNotificationChanelEnabled

/**
 * Класс для работы с напоминанием для напоминания в журнал
 */
object DiaryReminder {

    private val workManager = WorkManager.getInstance(Application.instance)

    /**
     * If the channel has not been created yet, the check returns false and an enabled reminder is
     * switched off, so call this after createNotificationChannels.
     */
    fun init() {
        if (!isNotificationChanelEnabled(Chanel.REMINDER) &&
                Settings.reminderEnabled) {
            log.w("Notifications are disabled by system!")
            setEnabled(false)
            Settings.reminderEnabled = false
        }
    }

    fun printAllReminderTasks() {
        // get() blocks the calling thread until WorkManager's query finishes.
        val list = workManager.getWorkInfosByTag(REMINDER_TAG).get()
        if (!list.isNullOrEmpty())
            list.forEach { log.v(it.toString()) }
        else
            log.d("There are no tasks yet!")
    }

    /**
     * Планирует следующее напоминание
     */
    fun scheduleReminder() {
        workManager.cancelAllWorkByTag(REMINDER_TAG)

        // first is the hour of day, second the minute.
        val reminderTime = Settings.reminderTime
        val currTime = Calendar.getInstance()

        //Calculate delay
        val nextRemTime = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, reminderTime.first)
            set(Calendar.MINUTE, reminderTime.second)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)

            // Example: at 21:30 with a 20:00 reminder the target is already past, so it moves to
            // 20:00 tomorrow; a target equal to now stays today with zero delay.
            if (before(currTime)) {
                add(Calendar.DAY_OF_MONTH, 1)
            }
        }

        // Ranges from zero to about one day; at 19:45 for a 20:00 reminder it is 900000 ms.
        val delay = nextRemTime.timeInMillis - currTime.timeInMillis
        // The planned time travels as input data so the worker can log how far its actual start
        // drifted.
        workManager.enqueue(OneTimeWorkRequest
                .Builder(ReminderWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(Data.Builder()
                        .putLong("expected_time", nextRemTime.timeInMillis)
                        .build())
                .addTag(REMINDER_TAG)
                .build())

        log.d("Reminder scheduled! Next reminder time: ${nextRemTime.time}")
    }

    fun setEnabled(enabled: Boolean){
        if (enabled) {
            log.d("Reminder is enabled. Schedule task")
            scheduleReminder()
        } else {
            //Stop all work
            log.d("Reminder is disabled. Cancel task")
            workManager.cancelAllWorkByTag(REMINDER_TAG)
        }
    }
}
