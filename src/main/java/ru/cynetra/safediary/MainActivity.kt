/*
 * Hosts every screen as a fragment in a single container and keeps the bottom navigation, system
 * bars and lock screen in step with the fragment back stack. Each screen is added with its simple
 * class name as both fragment tag and back-stack name, and onBackStackChanged reads the top name
 * to choose the navigation item, bar visibility and title refresh. onPause records the time in the
 * view model, and onResume uses it to show PinFragment after Settings.pinTimeOut seconds, unless
 * setIgnoreLock asked it to skip one resume. State that must survive recreation lives in
 * MainActivityViewModel, and onCreate's observers drive the ad, promo, disk-space and update
 * paths.
 */
package ru.cynetra.safediary

import android.animation.Animator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import es.dmoral.toasty.Toasty
import org.apache.commons.lang3.time.DurationFormatUtils
import ru.cynetra.StoreSpecific
import ru.cynetra.safediary.databinding.ActivityMainBinding
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.fragments.BaseFragment
import ru.cynetra.safediary.fragments.CalendarFragment
import ru.cynetra.safediary.fragments.EntryEditFragment
import ru.cynetra.safediary.fragments.HomeFragment
import ru.cynetra.safediary.fragments.MapFragment
import ru.cynetra.safediary.fragments.PinFragment
import ru.cynetra.safediary.fragments.ProfileFragment
import ru.cynetra.safediary.fragments.SearchFragment
import ru.cynetra.safediary.fragments.SelectionCancelable
import ru.cynetra.safediary.fragments.SettingsFragment
import ru.cynetra.safediary.fragments.dialogs.ExitEditModeDialog
import ru.cynetra.safediary.fragments.dialogs.NoDiskSpace
import ru.cynetra.safediary.fragments.dialogs.PremiumPromo
import ru.cynetra.safediary.sync.DiarySynchronizer
import ru.cynetra.safediary.sync.SyncState
/**
 * Request code that onActivityResult matches to route the location-settings result to MapFragment.
 */
const val LOCATION_SETTINGS_REQUEST = 1010
const val AD_TAG = "[ AD ]"


class MainActivity : AppCompatActivity() {



    /**
     * Delegates to the view model, which runs the store update check at most once per view model
     * unless force is true. The update flow reports back through activityResultLauncher.
     */
    fun checkForUpdates(force: Boolean = false) {
        model.checkForUpdates(this, activityResultLauncher, force)
    }

    private val debugLifecycle = true
    private val testBlockId = "demo-interstitial-" + "mytarget"

    /**
     * Set by the first loadAd call and never reset in this class, so every later call only logs.
     */
    private var adRequestSent = false
    private var advInited = false

    /**
     * Checked by the entry-count observer so that loadAd is attempted only once per activity
     * instance.
     */
    private var isAdRequested = false
    private lateinit var binding: ActivityMainBinding
    private val model: MainActivityViewModel by viewModels()

    private val activityTag = "[LifeCycle]"
    /**
     * Back-stack name of the screen that was on top before the latest change. onBackStackChanged
     * uses it to detect a return from PinFragment and to end selection mode on the screen being
     * left.
     */
    private var lastScreenName: String? = null

    /**
     * Assigned in onCreate before setFullscreenMode or onBackStackChanged can run; both use it.
     */
    private lateinit var windowInsetsController: WindowInsetsControllerCompat


    /**
     * Home pops back to the existing HomeFragment entry, and the other tabs go through
     * switchScreen. Returning false for an unknown id leaves the selected item unchanged.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->

        log.d("BottomNavigation click: " + (resources.getResourceEntryName(item.itemId)), true, "ui")

        when (item.itemId) {
            R.id.navigation_home -> {
                // Flag 0 pops everything above the HomeFragment entry but keeps that entry, so
                // Home is reused rather than recreated.
                supportFragmentManager.popBackStack("HomeFragment", 0)
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_calendar -> {
                switchScreen(CalendarFragment())
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_profile -> {
                switchScreen(ProfileFragment())
                return@OnNavigationItemSelectedListener true
            }

            R.id.navigation_settings -> {
                switchScreen(SettingsFragment())
                // The first Settings tap after needAdsFreePromo is set shows the promo. It also
                // clears the flag and the badge and restarts Settings.adsLaunchCounter from 0.
                if (model.needAdsFreePromo) {
                    model.needAdsFreePromo = false
                    Settings.adsLaunchCounter = 0
                    binding.navView.removeBadge(R.id.navigation_settings)
                    PremiumPromo().show(supportFragmentManager, PremiumPromo::class.simpleName)
                }
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }


    /**
     * When the screen turns off, any pending ignore-lock request is dropped, so the next onResume
     * applies the PIN timeout again.
     */
    var screenOnOffReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val screenOn = intent.action == Intent.ACTION_SCREEN_ON
            if (!screenOn)
                setIgnoreLock(false)

            log.v("Screen state is " + if (screenOn) "ON" else "OFF")
        }
    }

    /**
     * Runnable that retries loadAd; onDestroy removes any pending post of it from
     * Application.handler.
     */
    private val advLoader = Runnable {
        log.d("Attempt to reload AD... ", true, "[ AD ]")
        loadAd()
    }

    fun clearInterstitialAd() {
    }


    /**
     * Receives the result of the update flow started through checkForUpdates. It is registered as
     * a field initializer because registerForActivityResult must be called before the activity is
     * started. On RESULT_CANCELED it stores the postpone time, and MainActivityViewModel then
     * waits 20 hours before the next automatic check.
     */
    private val activityResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->

            when (result.resultCode) {
                Activity.RESULT_OK -> log.d(
                    "The app has been updated! Restarting ...",
                    true,
                    "[Google Play]"
                )

                Activity.RESULT_CANCELED -> {
                    Toast.makeText(this@MainActivity, R.string.update_postponed, Toast.LENGTH_LONG).show()
                    Settings.updatePostponedAt =
                        System.currentTimeMillis()
                    log.w("Update canceled by user", true, "[Google Play]")
                    Application.logEvent("update_postponed")
                }

                else -> {
                    Toasty.error(this, R.string.wtf_error).show()
                    log.e(
                        "Unknown update error (" + result.resultCode + ")",
                        true,
                        "[Google Play]"
                    )
                }
            }
        }

    /**
     * Forwarded to the view model so the flag survives activity recreation.
     */
    var tagPopupEventSent: Boolean
        get() = model.tagPopupEventSent
        set(value) {
            model.tagPopupEventSent = value
        }
    var takeVideoTipsShown: Boolean
        get() = model.takeVideoTipsShown
        set(value) {
            model.takeVideoTipsShown = value
        }

    private fun dumpFlags(s: String) {
        val flags = window.attributes.flags
        log.d(">>> DUMP $s >>> " + Integer.toBinaryString(flags))
    }

    /**
     * Formats the stack from bottom to top for the log, for example "[0:HomeFragment]
     * [1:EntryEditFragment] ", or "EMPTY" when there are no entries.
     */
    private fun getBackStackString(): String {
        val count = supportFragmentManager.backStackEntryCount
        val b = StringBuilder()
        if (count == 0) {
            b.append("EMPTY")
        }
        for (i in 0 until count) {
            val entry = supportFragmentManager.getBackStackEntryAt(i)
            b.append("[").append(i).append(":").append(entry.name).append("] ")
        }
        return b.toString()
    }


    /**
     * Returns the new state, which is read back from the view model after setFullscreenMode stores
     * it.
     */
    fun toggleFullscreenMode(): Boolean {
        setFullscreenMode(!model.fullscreen)
        return model.fullscreen
    }

    /**
     * Runs at most once per view model, so a recreated activity does not reopen the shortcut's
     * screen; the flag is set even when the action is empty. The keyboard is shown automatically
     * only when the lock will not appear, that is when no PIN is set or the inactive time is
     * within pinTimeOut.
     */
    private fun  handleShortcutAction(action: String) {
        if (model.shortcutHandled)
            return

        model.shortcutHandled = true

        // minimizeTime is 0 before the first onPause, so on a cold start this is the device uptime
        // in seconds. With a PIN set, any uptime above pinTimeOut keeps the keyboard hidden.
        val inactiveTimeInSec = (SystemClock.elapsedRealtime() - model.minimizeTime) / 1000
        val autoShowKeyboard =
            !(Settings.pinEnabled && inactiveTimeInSec > Settings.pinTimeOut)

        if (action.isEmpty())
            return

        log.i("Shortcut is clicked. Action: $action", false, "ui")

        val backstackEntryCount = supportFragmentManager.backStackEntryCount

        // Does nothing if the editor is already on top. Otherwise a new EntryEditFragment with id
        // 0 is added over the current screen instead of replacing it, so Back returns to that
        // screen.
        if (action == "add_entry") {
            if (backstackEntryCount > 0) {
                val lastEntry = supportFragmentManager.getBackStackEntryAt(backstackEntryCount - 1)
                if (lastEntry.name == "EntryEditFragment") {
                    log.w("EntryEditFragment is already open")
                    return
                }
            }

            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.frg_anim_in,
                    R.anim.frg_anim_out,
                    R.anim.frg_anim_in,
                    R.anim.frg_anim_out
                )
                .add(
                    R.id.container,
                    EntryEditFragment().apply {
                        arguments = Bundle().apply {
                            putLong("id", 0L)
                            putBoolean("show_keyboard", autoShowKeyboard)
                        }
                    },
                    "EntryEditFragment"
                )
                .addToBackStack("EntryEditFragment")
                .commit()
        } else if (action == "search_entry") {
            if (backstackEntryCount > 0) {
                val lastEntry = supportFragmentManager.getBackStackEntryAt(backstackEntryCount - 1)
                if (lastEntry.name == "SearchFragment") {
                    log.w("SearchFragment is already open")
                    return
                }
            }

            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.frg_anim_in,
                    R.anim.frg_anim_out,
                    R.anim.frg_anim_in,
                    R.anim.frg_anim_out
                )
                .add(
                    R.id.container,
                    SearchFragment().apply {
                        arguments = Bundle().apply {
                            putBoolean("show_keyboard", autoShowKeyboard)
                        }
                    },
                    "SearchFragment"
                )
                .addToBackStack("SearchFragment")
                .commit()
        }
    }

    /**
     * Logs the reminder click once per view model, however many intents carry from_notification.
     */
    fun handleReminder(fromNotification: Boolean) {
        if (fromNotification && !model.reminderHandled) {
            model.reminderHandled = true
            log.d("Activity started from reminder notification", true, "ui")
            Application.logEvent("diary_reminder_click", null)
        }
    }

    private fun hideKeyboard() {
        currentFocus?.let { v ->
            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    fun isAdRequested(): Boolean = model.yandexAdsInited


    /**
     * Only the first call gets past the adRequestSent guard. If model.yandexAdsInited is still
     * false, the call stops after setting the flags, and onYandexAdsInitialized continues with
     * loadAdInternal once initialization is reported.
     */
    private fun loadAd() {

        if (adRequestSent) {
            log.w("AdRequest already sent. Waiting for response...", true, "[ AD ]")
            return
        }

        isAdRequested = true
        adRequestSent = true
        if (!model.yandexAdsInited) {
            return
        }

        loadAdInternal()
    }

    /**
     * Writes the flag through the given activity's view model, so it persists across recreation,
     * then continues the pending load.
     */
    private fun onYandexAdsInitialized(activity: MainActivity) {
        activity.model.yandexAdsInited = true
        log.w("YandexADS initialized", true, "[ AD ]")
        activity.loadAdInternal()
    }


    /**
     * sendAdStartedEvent logs only once per install, because Settings.advEventSent guards it.
     */
    private fun loadAdInternal() {
        sendAdStartedEvent()
        log.d("Loading ad ... ", true, "[ AD ]")
        clearInterstitialAd()
    }


    /**
     * Runs after every back-stack change, and once directly from onCreate when a restored stack
     * exists. An empty stack finishes the activity. The navigation listener is detached while
     * selectedItemId is set, because setting it would otherwise call
     * onNavigationItemSelectedListener and push or pop fragments again; it is reattached further
     * down.
     */
    private fun onBackStackChanged() {
        log.d("Backstack: " + getBackStackString(), true, "ui")

        val backstackEntryCount = supportFragmentManager.backStackEntryCount
        if (backstackEntryCount == 0) {
            log.w("Backstack is empty", true)
            finish()
            return
        }

        val lastEntry = supportFragmentManager.getBackStackEntryAt(backstackEntryCount - 1)

        binding.navView.setOnNavigationItemSelectedListener(null)

        Application.analytics.setCurrentScreen(this, lastEntry.name, null)

        when (lastEntry.name) {
            "HomeFragment" -> {
                binding.navView.selectedItemId = R.id.navigation_home
                setNavigationVisible(true)
            }
            "CalendarFragment" -> {
                binding.navView.selectedItemId = R.id.navigation_calendar
                setNavigationVisible(true)
            }
            "SettingsFragment" -> {
                binding.navView.selectedItemId = R.id.navigation_settings
                setNavigationVisible(true)
            }
            "ProfileFragment" -> {
                binding.navView.selectedItemId = R.id.navigation_profile
                setNavigationVisible(true)
            }
            // Detail and lock screens hide the bottom navigation. A top name not listed here
            // leaves visibility unchanged.
            MapFragment::class.simpleName, "ImageViewerFragment", "DebugFragment", "PinFragment",
            "EntryFragment", "EntryEditFragment" -> {
                setNavigationVisible(false)
            }
            "SearchFragment" -> {
                setNavigationVisible(false)
            }
        }

        // Any fragment found under a back-stack name must extend BaseFragment, or this cast
        // throws.
        supportFragmentManager.findFragmentByTag(lastEntry.name)?.let { currentFragment ->
            (currentFragment as BaseFragment).updateTitles()
        }

        // The image viewer forces light navigation-bar icons. Every other screen follows the
        // theme's isLightTheme and leaves fullscreen mode.
        if (lastEntry.name == "ImageViewerFragment") {
            windowInsetsController.isAppearanceLightNavigationBars = false

        } else {
            windowInsetsController.isAppearanceLightNavigationBars =
                getBooleanFromAttr(R.attr.isLightTheme)
            if (model.fullscreen) {
                setFullscreenMode(false)
            }
        }

        // Posted to the main handler, so the relayout runs on a later loop pass after this
        // callback returns.
        Application.handler.post {
            findViewById<View?>(android.R.id.content)?.requestLayout()
        }

        binding.navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // Returning from the lock screen: let the top fragment restore its state
        if ("PinFragment" == lastScreenName) {
            if (lastEntry.name == "HomeFragment") {
                supportFragmentManager.findFragmentByTag(lastEntry.name)?.let { topFragment ->
                    (topFragment as? HomeFragment)?.let {
                        it.showPendingMessages()
                    } ?: log.e("Wrong backstack state! (invalid top fragment)", true)
                } ?: log.e("Can't find HomeFragment!", true)
            } else if (lastEntry.name == "EntryEditFragment") {
                supportFragmentManager.findFragmentByTag(lastEntry.name)?.let { topFragment ->
                    (topFragment as? EntryEditFragment)?.let {
                        it.focusOnEditText()
                        it.showDraftMessage()
                    } ?: log.e(
                        "Wrong backstack state! (invalid top fragment)",
                        true
                    )
                } ?: log.e("Can't find EntryEditFragment!", true)
            } else if (lastEntry.name == "SearchFragment") {
                supportFragmentManager.findFragmentByTag(lastEntry.name)?.let { topFragment ->
                    (topFragment as? SearchFragment)?.let {
                        it.focusOnEditText()
                    } ?: log.e("Wrong backstack state! (invalid top fragment)", true)
                } ?: log.e("Can't find SearchFragment!", true)
            }


        }

        // When the screen being left is Home, Search or Calendar, its selection mode is ended.
        // These three fragments must implement SelectionCancelable for the cast to succeed.
        if (listOf(
                HomeFragment::class.simpleName,
                SearchFragment::class.simpleName,
                CalendarFragment::class.simpleName
            ).contains(lastScreenName)
        ) {
            val fragment = supportFragmentManager.findFragmentByTag(lastScreenName)
            (fragment as SelectionCancelable?)?.exitSelectionMode()
        }

        // Stored for the next call's comparisons.
        lastScreenName = lastEntry.name

    }

    /**
     * Logged at most once per install. The time since first launch is sent in words, for example
     * 90061000 ms becomes "1 day 1 hour 1 minute 1 second". The time is omitted when the clock
     * reads earlier than firstLaunchTime.
     */
    private fun sendAdStartedEvent() {
        if (!Settings.advEventSent) {

            val inactiveTimeInMs =
                System.currentTimeMillis() - Settings.firstLaunchTime
            val params = Bundle().apply {
                if (inactiveTimeInMs > 0) {
                    putCharSequence(
                        "time",
                        DurationFormatUtils.formatDurationWords(inactiveTimeInMs, true, false)
                    )
                }
            }

            Application.logEvent("ad_yandex_started", params)
            Settings.advEventSent = true
        }
    }

    /**
     * The animated hide slides the bar down by its own height over 200 ms and sets it to GONE only
     * when the animation ends. The animated path returns early if the visibility already matches.
     * The non-animated show also resets translationY.
     */
    private fun setNavigationVisible(visible: Boolean, animated: Boolean = false) {

        if (animated) {
            if (binding.navView.visibility == if (visible) View.VISIBLE else View.GONE) {
                return
            }

            if (!visible) {
                binding.navView.animate()
                    .translationY((binding.navView.height).toFloat())
                    .setDuration(200)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}

                        override fun onAnimationEnd(animation: Animator) {
                            binding.navView.visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationRepeat(animation: Animator) {}

                    })
                    .start()
            } else {
                binding.navView.visibility = View.VISIBLE
            }
        } else {
            if (visible) {
                // Clears any offset left by an earlier animated slide-out.
                binding.navView.translationY = 0F
                binding.navView.visibility = View.VISIBLE
            } else {
                binding.navView.visibility = View.GONE
            }
        }
    }


    /**
     * Adds PinFragment over the current screen, at most one copy, found by its tag. An enter
     * animation of 0 makes it appear at once, and the pop-exit fade_out fades it when it is
     * popped.
     */
    private fun showLockScreen() {
        val lockFrg = supportFragmentManager.findFragmentByTag("PinFragment")
        if (lockFrg == null) {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    0,
                    R.anim.fade_out,
                    0,
                    R.anim.fade_out)
                .add(R.id.container, PinFragment(), "PinFragment")
                .addToBackStack("PinFragment")
                .commit()
        } else {
            log.i("Lock fragment is already added")
        }
    }


    /**
     * Three outcomes, keyed on the fragment's simple class name. If that screen is already on top,
     * nothing happens. If it is already in the stack, the stack is popped back to it, discarding
     * the passed instance and the screens above. Otherwise it is added on top with a fade. For
     * example, with Home, Calendar and Settings on the stack, a Calendar tap pops Settings.
     */
    private fun switchScreen(fragment: Fragment) {
        val backstackEntryCount = supportFragmentManager.backStackEntryCount
        val fragmentName = fragment.javaClass.simpleName

        if (backstackEntryCount > 0) {
            val lastEntry = supportFragmentManager.getBackStackEntryAt(backstackEntryCount - 1)
            if (lastEntry.name == fragmentName)
                return
        }

        if (supportFragmentManager.findFragmentByTag(fragmentName) != null) {
            supportFragmentManager.popBackStack(fragmentName, 0)
            return
        }

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fade_in,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.fade_out
            )
            .add(R.id.container, fragment, fragmentName)
            .addToBackStack(fragmentName)
            .commit()
    }

    fun isAdReady() : Boolean {
        if (Settings.advEnabled)
            return false

        return false
    }

    // Result of the location settings request started by MapFragment
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Consumed here without calling super. MapFragment is looked up by its class-name tag and
        // receives whether the result was RESULT_OK.
        if (requestCode == LOCATION_SETTINGS_REQUEST) {
            val mapFragment = supportFragmentManager
                .findFragmentByTag(MapFragment::class.simpleName) as MapFragment?
            mapFragment?.onLocationSettingsChanged(resultCode == Activity.RESULT_OK)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * With one entry or none the activity finishes, so the root screen is never popped to an empty
     * stack. Back is ignored while PinFragment is on top. In the editor, unsaved changes bring up
     * a confirmation dialog; otherwise the editor performs its own exit.
     */
    override fun onBackPressed() {
        val backstackEntryCount = supportFragmentManager.backStackEntryCount
        if (backstackEntryCount > 1) {
            val lastEntry = supportFragmentManager.getBackStackEntryAt(backstackEntryCount - 1)
            if (lastEntry.name == "PinFragment")
                return

            if (lastEntry.name == "EntryEditFragment") {
                val editFragment =
                    supportFragmentManager.findFragmentByTag("EntryEditFragment") as EntryEditFragment
                if (editFragment.model.entryChanged) {
                    ExitEditModeDialog().show(supportFragmentManager, ExitEditModeDialog::class.simpleName)
                    return
                }
                editFragment.cancelAndExit()
                return
            }

            supportFragmentManager.popBackStack()
            return
        }
        finish()
    }


    /**
     * installSplashScreen, setTheme and localNightMode are all set before super.onCreate, so the
     * splash, theme and night mode apply from the first frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen();
        setTheme(getCurrentTheme())

        binding = ActivityMainBinding.inflate(LayoutInflater.from(this))

        delegate.localNightMode = Settings.nightMode

        super.onCreate(savedInstanceState)

        getString(R.string.res_lang)

        // Draws edge to edge. The insets controller is kept for fullscreen mode and navigation-bar
        // styling, and hidden bars reappear briefly on a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (debugLifecycle)
            log.a(">>>>> onCreate(" + hashCode().toString(16) + ")", true, activityTag)

        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(screenOnOffReceiver, intentFilter)



        // FLAG_SECURE follows the setting live. The observer is bound to this activity, so it
        // stops when the activity is destroyed.
        Settings.disableScreenshotsLive.observe(this) { disableScreenshots ->
            if (disableScreenshots) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }

        setContentView(binding.root)

        binding.navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        setNavigationVisible(model.navViewVisibility)

        // An empty stack means a fresh start, so Home becomes the root with skip_draft_msg set to
        // Settings.pinEnabled. After recreation, the restored stack is synced by a direct call
        // instead, and an existing editor gets the same argument.
        if (supportFragmentManager.backStackEntryCount == 0) {
            switchScreen(
                HomeFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean(
                            "skip_draft_msg",
                            Settings.pinEnabled
                        )
                    }
                })
        } else {
            onBackStackChanged()

            supportFragmentManager.findFragmentByTag("EntryEditFragment")
                ?.let { dstFragment ->
                    val editFragment = dstFragment as? EntryEditFragment
                    if (editFragment != null) {
                        if (editFragment.arguments == null)
                            editFragment.arguments = Bundle()
                        editFragment.arguments?.putBoolean(
                            "skip_draft_msg",
                            Settings.pinEnabled
                        )
                    }
                }
        }

        // Added after the Home commit above. commit is asynchronous, so this listener still
        // receives that first transaction.
        supportFragmentManager.addOnBackStackChangedListener { onBackStackChanged() }

        setFullscreenMode(model.fullscreen)


        // Missing extras fall back to an empty action and false. Both are handled after the back
        // stack is set up.
        handleShortcutAction(intent?.extras?.getString("shortcutAction", "") ?: "")
        handleReminder(intent?.extras?.getBoolean("from_notification", false) ?: false)

        val diaryDao = DiaryDatabase.instance.diaryDao()

        // Ads are requested once the entry count reaches the remote-config value ad_main_block,
        // and a negative value disables them. For example, with ad_main_block = 3, nothing happens
        // at 0 to 2 entries and loadAd runs at the third; the promo badge appears under the same
        // condition when needAdsFreePromo is set.
        diaryDao.getEntriesCount().observe(this) { entrycount ->

            log.d("Total entries: $entrycount", true, "MainActivity")


            if (Settings.advEnabled) {
                val firstAdAt = Firebase.remoteConfig["ad_main_block"].asLong()
                if (firstAdAt >= 0 && entrycount >= firstAdAt) {

                    if (model.needAdsFreePromo) {
                        val badge = (binding.navView.getOrCreateBadge(R.id.navigation_settings))
                        badge.setVisible(true)
                    }

                    if (!isAdRequested) loadAd()
                }
            }


        }

        Settings.advEnabledLive.observe(this) { adv_enabled ->
            if (!adv_enabled) {
                clearInterstitialAd()
            }
        }

        // The no-disk-space dialog is shown once per view model, however often the sync state
        // repeats the error.
        DiarySynchronizer.userSyncState.observe(this) { lstate ->
            if (lstate.state == SyncState.NO_FREE_SPACE_ERROR) {
                if (!model.noDiskSpaceShown) {
                    model.noDiskSpaceShown = true
                    NoDiskSpace().show(supportFragmentManager, null)
                }
            }
        }

        // An automatic check; the view model decides whether it actually runs.
        checkForUpdates()


    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(screenOnOffReceiver)

        Application.handler.removeCallbacks(advLoader)
        clearInterstitialAd()

        if (debugLifecycle)
            log.a(">>>>> onDestroy(" + hashCode().toString(16) + ")", true, activityTag)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (debugLifecycle)
            log.a(">>>>> onNewIntent(" + hashCode().toString(16) + ")", true, activityTag)

        // Store-specific intents are consumed first. Others may carry a shortcut action or a
        // reminder flag, but handleShortcutAction ignores them once it has handled an action in
        // this view model.
        if (StoreSpecific.handleIntent(intent))
            return

        handleShortcutAction(intent.extras?.getString("shortcutAction", "") ?: "")
        handleReminder(intent.extras?.getBoolean("from_notification", false) ?: false)
    }

    override fun onPause() {
        super.onPause()

        // Stored in the view model, so the time survives recreation and onResume can measure the
        // time spent in the background.
        model.minimizeTime = SystemClock.elapsedRealtime()

        if (debugLifecycle)
            log.a(">>>>> onPause(" + hashCode().toString(16) + ")", true, activityTag)
    }

    override fun onResume() {
        super.onResume()

        if (debugLifecycle)
            log.a(">>>>> onResume(" + hashCode().toString(16) + ")", true, activityTag)

        // For example, paused at 100000 ms and resumed at 190000 ms gives 90 s; with pinTimeOut
        // set to 60, PinFragment is shown.
        val inactiveTimeInSec = (SystemClock.elapsedRealtime() - model.minimizeTime) / 1000

        if (model.minimizeTime != 0L)
            log.d("Time in background " + inactiveTimeInSec + " seconds", true, "ui")

        Application.setActivityVisible(true)

        // A one-time skip: this resume uses it up, so the next resume checks the PIN timeout
        // again.
        if (model.ignoreLock) {
            setIgnoreLock(false)
            return
        }

        if (Settings.pinEnabled && inactiveTimeInSec > Settings.pinTimeOut) {
            showLockScreen()
        }
    }

    override fun onStop() {
        super.onStop()

        if (debugLifecycle)
            log.a(">>>>> onStop(" + hashCode().toString(16) + ")", true, activityTag)

        Application.setActivityVisible(false)
    }

    /**
     * Stores the state in the view model, so onCreate reapplies it after recreation.
     */
    fun setFullscreenMode(flag: Boolean) {

        if (flag) {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        }

        model.fullscreen = flag
    }

    /**
     * Does nothing without a PIN, so ignoreLock can become true only while a PIN is set.
     */
    fun setIgnoreLock(ignore: Boolean) {

        if (!Settings.pinEnabled) {
            log.w("Skip setIgnoreLock() (pin is not set)")
            return
        }

        log.v("Ignore lock: $ignore")

        model.ignoreLock = ignore
    }

    /**
     * true pushes a new EntryEditFragment with id 0 and skipAd set to false; false pops the top
     * entry. Either way, the next onResume skips the PIN check.
     */
    public fun showAd(show: Boolean) {
        if (show) {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.frg_anim_in,
                    R.anim.frg_anim_out,
                    R.anim.frg_anim_in,
                    R.anim.frg_anim_out
                )
                .add(
                    R.id.container,
                    EntryEditFragment().apply {
                        arguments = Bundle().apply {
                            putLong("id", 0L)
                            putBoolean("skipAd", false)
                        }
                    },
                    "EntryEditFragment"
                )
                .addToBackStack("EntryEditFragment")
                .commit()
        } else {
            supportFragmentManager.popBackStack()
        }

        setIgnoreLock(true)
    }

    /**
     * The event name uses the build flavor: the two listed flavors become "app_gallery" and
     * "google_play", for example disable_ads_google_play, and any other flavor is used as it is.
     */
    fun startPurchaseAdsFree() {
        val storeStr = when(BuildConfig.FLAVOR) {
            "appGallery" -> "app_gallery"
            "googlePlay" -> "google_play"
            else -> BuildConfig.FLAVOR
        }

        Application.logEvent("disable_ads_$storeStr")

        StoreSpecific.disableAds(this)
    }
}
