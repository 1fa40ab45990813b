/*
 * Tests for the daily reminder: the settings switch that schedules and cancels the job, the
 * switch's behaviour when the permission is refused, the reminder screen's checks and saved
 * values, and ReminderWorker run directly. reminderJobs reads DiaryReminder's private static
 * WorkManager through reflection and counts only ENQUEUED jobs tagged reminder_tag; notifications
 * reads whatever the shadowed NotificationManager has posted. Settings and that WorkManager
 * survive between tests in the JVM, so each check counts live jobs instead of assuming a clean
 * queue.
 */
package ru.cynetra.safediary

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TimePicker
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.cynetra.safediary.notifications.reminder.DiaryReminder
import ru.cynetra.safediary.notifications.reminder.ReminderWorker
import java.util.Calendar

/** DiaryReminder keeps the WorkManager it got at the first start of the app in this JVM. */
private fun reminderJobs(): List<WorkInfo> =
    (DiaryReminder::class.java.getDeclaredField("workManager").apply { isAccessible = true }.get(null) as WorkManager)
        .getWorkInfosByTag("reminder_tag").get().filter { it.state == WorkInfo.State.ENQUEUED }

/**
 * Lists every notification posted so far through Robolectric's shadow of NotificationManager.
 */
private fun notifications() =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications

/**
 * Launches the app, switches the bottom navigation to settings, and returns the activity together
 * with the settings screen's root view.
 */
private fun openSettings(): Pair<MainActivity, View> {
    val activity = launch().get()
    activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
    idle()
    return activity to activity.supportFragmentManager.findFragmentByTag("SettingsFragment")!!.requireView()
}

@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    @Before
    fun setUp() = freshApp()

    /**
     * Grants the permission to the whole application, so no request is raised; the
     * refused-permission test leaves this out on purpose.
     */
    private fun grantNotifications() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun reminderSwitchSchedulesAndCancelsTheJob() {
        grantNotifications()
        // The test taps the enableReminder row rather than the switch, so the row's click is what
        // toggles the reminder.
        val row = openSettings().second.findViewById<View>(R.id.enableReminder)

        row.performClick()
        idle()
        assertTrue(Settings.reminderEnabled)
        assertEquals(1, reminderJobs().size)

        row.performClick()
        idle()
        assertFalse(Settings.reminderEnabled)
        // A cancelled job is no longer ENQUEUED, so the filter drops it and the count returns to
        // 0.
        assertEquals(0, reminderJobs().size)
    }

    @Test
    fun refusedPermissionTurnsTheSwitchBackAndOpensNotificationsDisabledDialog() {
        val (activity, settings) = openSettings()
        // Without the notification permission, this tap raises a permission request instead of
        // scheduling anything.
        settings.findViewById<View>(R.id.enableReminder).performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()

        // After the refusal the switch is turned back off, nothing is stored as enabled and no job
        // is queued.
        assertFalse(settings.findViewById<CompoundButton>(R.id.enableReminderSwitch).isChecked)
        assertFalse(Settings.reminderEnabled)
        assertEquals(0, reminderJobs().size)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("NotificationsDisabledDialog"))
    }

    @Test
    fun reminderSettingsAreCheckedStoredAndRescheduled() {
        grantNotifications()
        val (activity, settings) = openSettings()
        settings.findViewById<View>(R.id.enableReminder).performClick()
        idle()
        settings.findViewById<View>(R.id.customizeReminder).performClick()
        idle()
        assertEquals("ReminderFragment", activity.topScreen())
        val screen = activity.supportFragmentManager.findFragmentByTag("ReminderFragment")!!.requireView()

        // Taps all seven day toggles. The choose_one_day toast and the single day kept after
        // saving show that the taps cannot leave the week empty.
        listOf(R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6)
            .forEach { screen.findViewById<View>(it).performClick() }
        assertEquals(activity.getString(R.string.choose_one_day), ShadowToast.getTextOfLatestToast())
        screen.findViewById<TimePicker>(R.id.timePicker).apply { hour = 7; minute = 30 }
        val title = screen.findViewById<EditText>(R.id.notificationTitle)
        title.setText("")
        // Saving with an empty title sets the enter_title error and leaves the reminder screen
        // open.
        shadowOf(activity).clickMenuItem(R.id.menu_save)
        assertEquals(activity.getString(R.string.enter_title), title.error)

        title.setText("Write today")
        // The test button posts a notification straight away, using the title typed so far, before
        // anything is saved.
        screen.findViewById<View>(R.id.notifTest).performClick()
        assertEquals("Write today", notifications().single().extras.getString("android.title"))

        shadowOf(activity).clickMenuItem(R.id.menu_save)
        idle()
        assertEquals(1, Settings.reminderDays.size)
        assertEquals(7 to 30, Settings.reminderTime)
        assertEquals("Write today", Settings.reminderNotifTitle)
        // The next run of the rescheduled job falls at 07:30 local time, matching the saved
        // TimePicker value.
        val next = Calendar.getInstance().apply { timeInMillis = reminderJobs().single().nextScheduleTimeMillis }
        assertEquals(7 to 30, next.get(Calendar.HOUR_OF_DAY) to next.get(Calendar.MINUTE))
        assertEquals("SettingsFragment", activity.topScreen())
    }

    @Test
    fun reminderWorkerPostsTheNotificationSchedulesTheNextOneAndOpensTheApp() {
        val controller = launch()
        // The activity is paused and stopped, so the worker runs while the app is in the
        // background.
        controller.pause().stop()
        val app = RuntimeEnvironment.getApplication()
        // The input expected_time is the current time in milliseconds.
        val worker = TestWorkerBuilder<ReminderWorker>(app, SynchronousExecutor(),
            workDataOf("expected_time" to System.currentTimeMillis())).build()

        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val notification = notifications().single()
        // The notification goes to the REMINDER channel with the default reminder_title, and the
        // worker also queues the next job.
        assertEquals("REMINDER", notification.channelId)
        assertEquals(app.getString(R.string.reminder_title), notification.extras.getString("android.title"))
        assertEquals(1, reminderJobs().size)

        // Firing the content intent starts MainActivity with from_notification set to true.
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("from_notification", false))
    }

    @Test
    fun reminderWorkerWithNoDaysChosenPostsNothingAndSchedulesTheNextOne() {
        // With no days chosen, the worker posts nothing but still returns success and queues the
        // next run.
        Settings.reminderDays = emptySet()
        val worker = TestWorkerBuilder<ReminderWorker>(RuntimeEnvironment.getApplication(), SynchronousExecutor()).build()

        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue(notifications().isEmpty())
        assertEquals(1, reminderJobs().size)
    }
}
