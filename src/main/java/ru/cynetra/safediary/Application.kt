/*
 * Application class that sets up shared handlers, sync, notification channels, reminders,
 * analytics and remote config, but only in the app's main process. It also moves stored settings
 * forward between version codes. onCreate is the only place that fills the companion's lateinit
 * fields, so other code may read instance, handler, dbWorker and analytics only after it has run
 * in the main process.
 */
package ru.cynetra.safediary

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.work.Configuration
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import java.io.File
import java.util.concurrent.TimeUnit

import org.apache.commons.lang3.RandomStringUtils

import ru.cynetra.safediary.notifications.Chanel
import ru.cynetra.safediary.notifications.createNotificationChannels
import ru.cynetra.safediary.notifications.isNotificationChanelEnabled
import ru.cynetra.safediary.notifications.reminder.DiaryReminder
import ru.cynetra.safediary.sync.DiarySynchronizer

import unnamed.CustomizedExceptionHandler

class Application : android.app.Application(), Configuration.Provider {

    /**
     * WorkManager starts from its startup provider on a device; a host that runs no providers (Robolectric)
     * gets it on demand from here.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()


    /**
     * Builds one multi-line string with a row per remote config key, left-justifying key, value
     * and source label to 35 characters each, then logs it under the Firebase tag.
     */
    private fun dumpRemoteConfiguration() {
        var logLine = "* Remote configuration *"
        Firebase.remoteConfig.all.forEach {
            logLine += "\n%-35s: %-35s %-35s".format( it.key, it.value.asString(),  sourceString(it.value.source) )
        }
        log.d( logLine, true,"[Firebase]")
    }

    /**
     * Gives each value source a fixed-width label so the dumped columns line up; any other code
     * gets the unknown label.
     */
    private fun sourceString(i: Int): String {
        return when(i) {
            FirebaseRemoteConfig.VALUE_SOURCE_REMOTE -> "[ remote  ]"
            FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT -> "[ default ]"
            FirebaseRemoteConfig.VALUE_SOURCE_STATIC -> "[ static  ]"
            else -> "[ unknown ]"
        }
    }

    /**
     * The main process runs under the package name, so this compares the current process name with
     * packageName. Before Android P it scans the running processes for this pid; if none matches,
     * the name stays null and the result is false.
     */
    private fun isMainProcess(): Boolean {
        var processName: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = getProcessName()
        } else {
            val id = android.os.Process.myPid()
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in manager.runningAppProcesses) {
                if (processInfo.pid == id) {
                    processName = processInfo.processName
                }
            }
        }
        return packageName == processName
    }

    private fun handleUncaught(
        previousHandler: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        throwable: Throwable
    ) {
        log.e("Crash", throwable)
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable)
        } else {
            System.exit(2)
        }
    }

    /**
     * Returns the images directory under internal storage, creating that single level on first
     * use; getVoiceFolder does the same for voice.
     */
    fun getImageFolder() : File {
        val folder = File(filesDir,"images")
        if( !folder.exists() ) {
            folder.mkdir()
        }
        return folder
    }

    fun getVoiceFolder() : File {
        val folder = File(filesDir,"voice")
        if( !folder.exists() ) {
            folder.mkdir()
        }
        return folder
    }

    override fun onCreate() {

        // Installed before super.onCreate and before the process check, so it covers every process
        // of the app and any crash later in startup.
        Thread.setDefaultUncaughtExceptionHandler(CustomizedExceptionHandler("StackTraces"))

        super.onCreate()

        val mcAppPref = this.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val userId = mcAppPref.getString("user_id",null)
        userId?.let {
            Log.i("[AppMetrica]","Set userProfileID to: $userId")
        }

        // Other processes stop here, which leaves the companion's lateinit fields unset in them,
        // and reading one there throws.
        if( !isMainProcess() ) {
            return
        }

        instance = this
        // onCreate runs on the main thread, so this handler posts to the main looper, while
        // dbWorker posts to its own background thread.
        handler = Handler()

        val thread = HandlerThread("dbHandler")
        thread.start()
        dbWorker = Handler(thread.looper)

        DiarySynchronizer.initThread()
        createNotificationChannels()
        DiaryReminder.init()

        log.i("Application started. Version: 2.21 (45) (googlePlay)",true);

        var powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        powerManager.isInteractive

        // Generated once and persisted: 16 characters drawn from lowercase hex digits, later
        // passed to analytics as the user id.
        if( Settings.userId == null  ) {
            Settings.userId = RandomStringUtils.random(16, "abcdef0123456789")
        }
        Settings.userId!!

        if( Settings.firstVersion == 0 ) {
            // First launch, save version code and mark what notification channels are enabled.
            log.i("First launch", true)
            Settings.firstVersion = 45
            if (isNotificationChanelEnabled(Chanel.REMINDER)) {
                Settings.reminderEnabled = true
                DiaryReminder.setEnabled(true)
            }
        }

        // Migrations run only when the stored version is below 45, and a stored value of 0 or less
        // skips them and just records 45. Steps are ordered and may move oldVersion forward: from
        // 10, advEventSent is set and oldVersion becomes 13, which is at most 18, so the theme
        // becomes 2 unless one is stored.
        if( 45 > Settings.currentVersion ) {
            if( Settings.currentVersion > 0 ) {
                // Upgrade detected, run cleanups or improvements

                var oldVersion = Settings.currentVersion
                if( oldVersion == 2 ) {
                    if (isNotificationChanelEnabled(Chanel.REMINDER)) {
                        Settings.reminderEnabled = true
                        DiaryReminder.setEnabled(true)
                    }
                }

                if( oldVersion == 10 ) {
                    Settings.advEventSent = true
                    oldVersion = 13
                }

                if( oldVersion <= 18 && !Settings.hasValue("theme") ) {
                    Settings.theme = 2
                }

                // Reports the stored Settings.currentVersion, not the adjusted oldVersion.
                log.i("The application upgraded from ${Settings.currentVersion} to 45");
            }

            Settings.currentVersion = 45
        }

        if( Settings.firstLaunchTime == 0L ) {
            Settings.firstLaunchTime = System.currentTimeMillis()
        }

        analytics = FirebaseAnalytics.getInstance(this)
        analytics.setUserId(Settings.userId)

        DiarySynchronizer.startSync();

        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = TimeUnit.MINUTES.toSeconds(1)
        }
        Firebase.remoteConfig.setConfigSettingsAsync(configSettings)
        // Defaults come from the bundled XML resource; fetchAndActivate runs asynchronously and is
        // not awaited, so the dump below may still show default values.
        val defaults = Firebase.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        Firebase.remoteConfig.fetchAndActivate()

        while( !defaults.isComplete ) {
            log.e("Waiting for remoteConfig ... ")
        }
        dumpRemoteConfiguration()
    }

    companion object {
        private var activityVisible: Boolean = false

        fun isActivityVisible(): Boolean {
            return activityVisible
        }

        fun setActivityVisible(visible: Boolean) {
            activityVisible = visible
            log.d("Activity is ".plus(if (visible) "visible" else "not visible"), true, "ui")
        }

        /**
         * The lateinit properties below are assigned only by onCreate in the main process and
         * cannot be set outside this class.
         */
        lateinit var analytics: FirebaseAnalytics
            private set

        lateinit var instance: Application
            private set

        lateinit var dbWorker: Handler
            private set

        lateinit var handler: Handler
            private set

        fun logEvent(event: String, params: Bundle? = null ) {
            params?.let {
                val paramsMap = params.toMap()
            }

        }

    }

}
