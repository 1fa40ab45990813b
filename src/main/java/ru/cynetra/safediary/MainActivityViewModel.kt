/*
 * Holds MainActivity state that must survive activity recreation: one-time flags, the background
 * timestamp used for the PIN timeout, and the fullscreen and navigation-bar visibility. Its
 * constructor counts the launch, evaluates the ads-free promo and decides whether an automatic
 * update check is due. checkForUpdates then runs that check at most once, unless the call is
 * forced.
 */
package ru.cynetra.safediary

import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import ru.cynetra.StoreSpecific

class MainActivityViewModel : ViewModel() {
    var shortcutHandled = false
    var takeVideoTipsShown = false
    var noDiskSpaceShown = false
    var yandexAdsInited = false
    var minimizeTime = 0L
    var reminderHandled = false
    var tagPopupEventSent = false
    var ignoreLock = false
    var needAdsFreePromo = false
    var fullscreen = false
    var navViewVisibility : Boolean = true
    private var checkForUpdates = false

    init {
        val sdf = SimpleDateFormat("dd/MM/yyyy H:mm", Locale.US)
        // ++Settings.launchCounter raises the stored counter as part of this log line, once each
        // time the view model is created.
        log.i("First start at: ${sdf.format(Date(Settings.firstLaunchTime))} Launch counter: ${++Settings.launchCounter}" +
                " adsLaunchCounter: ${Settings.adsLaunchCounter}", true)
        checkPromoNeeded()
        val currentTime = System.currentTimeMillis()
        // A postpone time in the future means the clock moved back. Clamping it to now keeps the
        // 20-hour wait from growing.
        if(Settings.updatePostponedAt > currentTime) {
            Settings.updatePostponedAt = currentTime
            log.w("Time-shift detected 0_o", true, "MainActivityViewModel")
        }
        // Due only when updates are enabled and at least 20 hours have passed since the last
        // postpone. For example, a postpone at 08:00 allows the next automatic check from 04:00
        // the following day.
        checkForUpdates =  Settings.checkForUpdates && System.currentTimeMillis() >=
                (Settings.updatePostponedAt + TimeUnit.HOURS.toMillis(20))
    }

    private fun checkPromoNeeded() {
        // The threshold comes from remote config value adv_promo_cfg; Google Play services
        // availability is checked only once the counter reaches it.
        if(Settings.adsLaunchCounter >= Firebase.remoteConfig["adv_promo_cfg"].asLong()) {
            if(GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(Application.instance) == ConnectionResult.SUCCESS) {
                needAdsFreePromo = false
            } else {
                log.w("Google api is missing! AdsFreePromo is not needed")
            }
        }
    }

    fun checkForUpdates(activity : AppCompatActivity, activityResultLauncher : ActivityResultLauncher<IntentSenderRequest>,
                        forcedCheck: Boolean) {
        // The flag is cleared after one run, so later automatic calls on this view model do
        // nothing. The lambda shows the update-postponed toast when StoreSpecific invokes it.
        if(checkForUpdates || forcedCheck) {
            StoreSpecific.checkForUpdates(activity, activityResultLauncher) {
                Toast.makeText(activity, R.string.update_postponed, Toast.LENGTH_LONG).show()
            }
            checkForUpdates = false
        }
    }
}
