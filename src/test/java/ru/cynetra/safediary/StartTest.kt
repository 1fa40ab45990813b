package ru.cynetra.safediary

import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app started as the launcher starts it: MainActivity with the launcher intent. */
fun launch(extras: Intent.() -> Unit = {}): ActivityController<MainActivity> {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("ru.cynetra.safediary", MainActivity::class.java.name).apply(extras)
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    idle()
    return controller
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Name of the screen on top of the back stack. */
fun MainActivity.topScreen(): String? = supportFragmentManager.run {
    if (backStackEntryCount == 0) null else getBackStackEntryAt(backStackEntryCount - 1).name
}

@RunWith(RobolectricTestRunner::class)
class StartTest {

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
        assertEquals("EntryEditFragment", launch { putExtra("shortcutAction", "add_entry") }.get().topScreen())
        assertEquals("SearchFragment", launch { putExtra("shortcutAction", "search_entry") }.get().topScreen())
    }

    @Test
    fun disableScreenshotsMakesTheWindowSecure() {
        Settings.disableScreenshots = true
        val activity = launch().get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }
}
