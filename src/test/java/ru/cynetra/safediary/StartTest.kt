/*
 * Shared Robolectric helpers start MainActivity as the launcher does, run the main looper until
 * background work shows its result, reset the app's process-wide state before each test, and tap
 * views in whichever window is on top; the settings and sync tests use them too. StartTest itself
 * checks that each bottom tab opens its screen and back returns home, that shortcut extras open
 * the editor or search, that the PIN screen guards start-up and a return after the timeout, and
 * that the screenshot setting marks the window secure.
 */
package ru.cynetra.safediary

import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.sync.DiarySynchronizer
import sun.misc.Unsafe
import java.time.Duration

/** The app started as the launcher starts it: MainActivity with the launcher intent. */
fun launch(extras: Intent.() -> Unit = {}): ActivityController<MainActivity> {
    // The extras lambda runs after the launcher fields are set, so a test can add, for example, a
    // shortcutAction extra; setup() takes the activity through create, start, postCreate, resume
    // and visible.
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("ru.cynetra.safediary", MainActivity::class.java.name).apply(extras)
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    idle()
    return controller
}

/**
 * Runs every task already due on the paused main looper without moving its clock; posts delayed
 * into the future wait for idleFor.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, while Room and the app's threads work; fails after [seconds]. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
    // The deadline uses real wall-clock time, not the shadow clock, because Room and the sync
    // worker run on real threads; each pass sleeps 20 ms so they can progress. With seconds = 10,
    // check throws IllegalStateException after about 10000 ms.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Settings and the database are singletons that outlive a test (Robolectric keeps the class loader), so each
 * test starts from an empty diary and default settings.
 */
fun freshApp() {
    (Settings::class.java.getDeclaredField("pref").apply { isAccessible = true }.get(Settings) as SharedPreferences)
        .edit().clear().commit()
    // The diary is emptied before any activity starts, so a test sees only the entries it adds
    // itself.
    DiaryDatabase.instance.diaryDao().clearAll(true)
    // Objects outlive the Application of a test (Robolectric keeps the class loader); they are put back in step.
    // Settings: clearing the prefs leaves its live values, and the first start turned the reminder on.
    Settings.pinEnabled = false
    Settings.reminderEnabled = false
    // FileProvider keeps each authority's roots, and each test has its own data folder.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    // DiarySynchronizer keeps the first Application as its context: it gets this one.
    val context = DiarySynchronizer::class.java.getDeclaredField("context")
    // sun.misc.Unsafe writes the static field's slot from its base and offset, without the access
    // checks of Field.set, so the synchronizer's context is replaced by this test's Application.
    val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    unsafe.putObject(unsafe.staticFieldBase(context), unsafe.staticFieldOffset(context), Application.instance)
    // It also keeps the start time of a run that a logout cut short, and each test's clock starts anew.
    ReflectionHelpers.setStaticField(DiarySynchronizer::class.java, "startTime", null)
}

/** A user's next tap comes a while later (the app drops taps within a second of the last one). */
fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

/** The app started and the editor opened by the home screen's add button. */
fun openEditor(): MainActivity {
    val activity = launch().get()
    // later() moves the clock two seconds so the add button's tap is not dropped as too close to
    // an earlier one; the assertion fails the calling test early if the editor is not on top.
    later()
    activity.findViewById<View>(R.id.addEntry).performClick()
    idle()
    assertEquals("EntryEditFragment", activity.topScreen())
    return activity
}

/**
 * Returns the first TextView in depth-first child order whose text equals the string exactly; a
 * Button counts too, since it extends TextView.
 */
fun View.withText(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/** Taps the item with this text in the topmost window that shows it (a menu, a list or the app's icon menu). */
fun tapInPopup(text: String, long: Boolean = false) {
    // WindowManagerGlobal's private mViews holds each attached window's root view in the order
    // added, so reversing it tries the newest window first; firstNotNullOf throws
    // NoSuchElementException when no window shows the text.
    val windows = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
    var view = windows.reversed().firstNotNullOf { it.withText(text) }
    // The matched text view often has no listener, so the walk climbs parents until one has a
    // click listener or sits directly in an AdapterView; list rows are then clicked through
    // performItemClick with their position, since a list delivers its rows' clicks itself.
    while (!view.hasOnClickListeners() && view.parent !is AdapterView<*>) view = view.parent as View
    val list = view.parent
    if (list is AdapterView<*>) list.performItemClick(view, list.getPositionForView(view), 0)
    else if (long) view.performLongClick() else view.performClick()
    idle()
}

/** Name of the screen on top of the back stack. */
fun MainActivity.topScreen(): String? = supportFragmentManager.run {
    // Back stack entries carry the name given to addToBackStack; the last one is the screen on
    // top, and an empty stack gives null.
    if (backStackEntryCount == 0) null else getBackStackEntryAt(backStackEntryCount - 1).name
}

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun startShowsHomeAndEachTabOpensItsScreen() {
        val activity = launch().get()
        assertEquals("HomeFragment", activity.topScreen())

        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        for ((item, screen) in listOf(
            R.id.navigation_calendar to "CalendarFragment",
            R.id.navigation_profile to "ProfileFragment",
            R.id.navigation_settings to "SettingsFragment"
        )) {
            nav.selectedItemId = item
            idle()
            assertEquals(screen, activity.topScreen())

            activity.onBackPressed()
            idle()
            assertEquals("HomeFragment", activity.topScreen())
        }
    }

    @Test
    fun shortcutsOpenTheEditorOrSearch() {
        // Each call launches a new activity whose intent carries the shortcut extra, so the two
        // checks share no back stack.
        assertEquals("EntryEditFragment", launch { putExtra("shortcutAction", "add_entry") }.get().topScreen())
        assertEquals("SearchFragment", launch { putExtra("shortcutAction", "search_entry") }.get().topScreen())
    }

    @Test
    fun pinLocksAtStartAndAfterTheTimeoutAndOnlyTheRightPinOpens() {
        // The advance of 31 seconds is one past the timeout value of 30, so the first start
        // already falls after the timeout.
        Settings.pinCode = "1234"
        Settings.pinEnabled = true
        Settings.pinTimeOut = 30
        // A device has been up for a while when the app starts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        val controller = launch()
        val activity = controller.get()
        val digits = listOf(R.id.pin_btn_0, R.id.pin_btn_1, R.id.pin_btn_2, R.id.pin_btn_3, R.id.pin_btn_4)
        // digits is indexed by the character's offset from '0', so '4' picks pin_btn_4; each press
        // is idled so the PIN screen handles it before the next.
        fun type(pin: String) = pin.forEach { activity.findViewById<View>(digits[it - '0']).performClick(); idle() }

        assertEquals("PinFragment", activity.topScreen())
        // Back on the PIN screen must leave it on top.
        activity.onBackPressed()
        idle()
        assertEquals("PinFragment", activity.topScreen())

        type("4321")
        assertEquals("PinFragment", activity.topScreen())
        // The long press on delete is expected to clear the wrong digits, so the right PIN is
        // typed into an empty field.
        activity.findViewById<View>(R.id.pin_btn_delete).performLongClick()
        type("1234")
        assertEquals("HomeFragment", activity.topScreen())

        // Stopping, moving the clock past the timeout again and restarting plays leaving the app
        // and coming back; the same activity must show the PIN screen on top again.
        controller.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        controller.restart().resume()
        idle()
        assertEquals("PinFragment", activity.topScreen())
    }

    @Test
    fun disableScreenshotsMakesTheWindowSecure() {
        // The setting is stored before launch, so the flag must be applied while the activity
        // starts.
        Settings.disableScreenshots = true
        val activity = launch().get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }
}
