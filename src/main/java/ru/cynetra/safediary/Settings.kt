/*
 * Keeps the app's preferences in one private SharedPreferences file and exposes them as Kotlin
 * properties. Most properties delegate to boolean, int, string or long helpers, which get the
 * file, a key and a default. Some helpers also get a MutableLiveData holder so that screens can
 * observe the value. The two reminder properties encode their values as strings by hand. On first
 * access the object opens the file, and its init block then posts the stored values into the live
 * holders.
 */
package ru.cynetra.safediary

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.MutableLiveData
import ru.cynetra.safediary.notifications.reminder.Weekday

object Settings {

	/**
	 * This runs when the object is first touched, so Application.instance must already be set by
	 * then.
	 */
	private val pref: SharedPreferences =
		Application.instance.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

	// Allow formatting for notes
	var useFormatting: Boolean by boolean(pref, "use_formatting", true)

	// Show tips for attachments
	var showAttachmentsTips: Boolean by boolean(pref, "show_attachements_tips", true)
	var showAttachments: Boolean by boolean(pref, "show_attachements", true)

	// lines of text to prevew in note in list
	var numberOfLines: Int by int(pref, "number_of_lines", 6)

	// sort tags by alphabet
	var sortTagsByAlphabet: Boolean by boolean(pref, "sort_tags_by_alphabet", false)

	// counters
	var tipsCounterVideo: Int by int(pref, "toolbar_tips_video", 0)
	var tipsCounterToolbar: Int by int(pref, "toolbar_tips_counter", 0)

	/**
	 * Each live holder is declared above the property that hands it to its delegate, because
	 * object properties initialize top to bottom and a holder declared later would still be null
	 * at that point.
	 */
	val toolbarTitleLive: MutableLiveData<String> = MutableLiveData()
	/**
	 * A null default means an unset title reads as null rather than as some text.
	 */
	var toolbarTitle: String? by string(pref, "toolbar_title", null, toolbarTitleLive)

	val backgroundIdLive: MutableLiveData<Int> = MutableLiveData()
	var backgroundId: Int by int(pref, "background_id", 0, backgroundIdLive)

	var isToolbarExpandable: Boolean by boolean(pref, "toolbar_expandable", true)

	var advEventSent: Boolean by boolean(pref, "adv_event_sent", false)
	var advEnabledLive: MutableLiveData<Boolean> = MutableLiveData()
	var advEnabled: Boolean by boolean(pref, "adv_enabled", true, advEnabledLive)
	var adNotificationNeeded: Boolean by boolean(pref, "ad_notification", true)


	var disableScreenshotsLive: MutableLiveData<Boolean> = MutableLiveData()
	var disableScreenshots: Boolean by boolean(pref, "disable_screenshots", false, disableScreenshotsLive)

	var pinEnabledLive: MutableLiveData<Boolean> = MutableLiveData()
	var pinEnabled: Boolean by boolean(pref, "pin_enabled", false, pinEnabledLive)

	var pinTimeoutLive: MutableLiveData<Int> = MutableLiveData()
	/**
	 * The key is pin_timeout with a default of 1, while the holder is named pinTimeoutLive.
	 */
	var pinTimeOut: Int by int(pref, "pin_timeout", 1, pinTimeoutLive)

	var pinUseBiometry: Boolean by boolean(pref, "pin_use_biometry", false)

	var pinCode: String? by string(pref, "pin_code", null)
	var pinRestoreEmail: String? by string(pref, "pin_email", null)
	// для ещё не установленного пина
	var pinCodeTmp: String? by string(pref, "pin_tmp", null)

	var userId: String? by string(pref, "user_id", null)

	// первая версия приложения
	var firstVersion: Int by int(pref, "first_version", 0)
	var firstLaunchTime: Long by long(pref, "first_launch", 0)
	var currentVersion: Int by int(pref, "current_version", 0)

	var themeLive: MutableLiveData<Int> = MutableLiveData()
	var theme: Int by int(pref, "theme", 5, themeLive)
	var nightModeLive: MutableLiveData<Int> = MutableLiveData()
	/**
	 * The app follows the system night mode until another mode is stored here.
	 */
	var nightMode: Int by int(pref, "nightMode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, nightModeLive)

	var rateNeeded: Boolean by boolean(pref, "rate_needed", true)
	var dontRateApp: Boolean by boolean(pref, "dont_rate_app", false)
	var lastRateAt: Int by int(pref, "last_rate_at", 0)

	var updatePostponedAt: Long by long(pref, "postponed_at", 0L)

	var adsLaunchCounter: Int by int(pref, "ads_launch_counter", 0)
	var launchCounter: Int by int(pref, "launch_counter", 0)

	var showMood: Boolean by boolean(pref, "show_mood", true)
	var checkForUpdates: Boolean by boolean(pref, "check_for_updates", true)

	val fontIdLive: MutableLiveData<Int> = MutableLiveData()
	var fontId: Int by int(pref, "font_id", 0, fontIdLive)

	val fontSizeLive: MutableLiveData<Int> = MutableLiveData()
	var fontSize: Int by int(pref, "font_size", 14, fontSizeLive)

	var reminderEnabledLive: MutableLiveData<Boolean> = MutableLiveData()
	var reminderEnabled: Boolean by boolean(pref, "reminder_enabled", false, reminderEnabledLive)

	var reminderNotifTitle: String? by string(pref, "reminder_title", null)
	var reminderNotifText: String? by string(pref, "reminder_text", null)

	/**
	 * Stored as comma-joined Weekday names, such as MONDAY,FRIDAY, and an empty set as an empty
	 * string. Every name must match exactly, or valueOf throws.
	 */
	var reminderDays: Set<Weekday>
		get() {
			val result: MutableSet<Weekday> = mutableSetOf()
			// A missing key and a saved empty set differ. Null means the days were never saved and
			// yields all weekdays, while a saved empty set splits to one blank piece that the
			// filter drops, yielding no days.
			val days: String? = pref.getString("reminder_days", null)

			// days not set, app use defaults - all days
			if (days == null) {
				result.addAll(Weekday.values())
			} else {
				// Each read builds a fresh set, so changing the returned set writes nothing back,
				// and callers must assign a new set to save a change.
				days.split(",").filter { it.isNotEmpty() }.forEach { result.add(Weekday.valueOf(it)) }
			}
			return result
		}
		set(value) = pref.edit()
			.putString("reminder_days", value.joinToString(","))
			.apply()


	// Default is 18:00
	var reminderTime: kotlin.Pair<Int, Int>
		get() {
			// The setter writes without zero padding, so 9:05 is stored as "9:5" and parsed back
			// by toInt as Pair(9, 5). A stored value without a colon throws at data[1], and a
			// stored value with non-numbers throws NumberFormatException.
			val time = pref.getString("reminder_time", "")
			return if (time != null && !time.isBlank()) {
				val data: List<String> = time.split(":")
				Pair(data[0].toInt(), data[1].toInt())
			} else {
				Pair(18, 0)
			}
		}
		set(value) {
			// apply writes to disk in the background, but SharedPreferences updates its in-memory
			// copy at once, so the getter sees the new time right away.
			pref.edit()
				.putString("reminder_time", "${value.first}:${value.second}")
				.apply()
		}


	var mapScrollEnabled: Boolean by boolean(pref, "map_scroll_enabled", true)
	var mediaPackLoaded: Boolean by boolean(pref, "mediapack_loaded", false)


	// publish stored values to the live data holders
	init {
		// postValue hands each value over to the main thread later, so a holder read straight
		// after init may still be empty until that delivery runs.
		toolbarTitleLive.postValue(toolbarTitle)
		backgroundIdLive.postValue(backgroundId)
		disableScreenshotsLive.postValue(disableScreenshots)
		pinTimeoutLive.postValue(pinTimeOut)
		pinEnabledLive.postValue(pinEnabled)
		nightModeLive.postValue(nightMode)
		reminderEnabledLive.postValue(reminderEnabled)
		themeLive.postValue(theme)
		advEnabledLive.postValue(advEnabled)
		fontIdLive.postValue(fontId)
		fontSizeLive.postValue(fontSize)
	}


	/**
	 * This takes the raw key string, such as "reminder_days", not the property name. It tells a
	 * value that was never written apart from one stored equal to its default.
	 */
	fun hasValue(key: String): Boolean = pref.contains(key)
}
