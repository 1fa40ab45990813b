/*
 * Robolectric tests drive the settings screen the way a user would: each test launches
 * MainActivity, switches to the settings tab, taps a row, answers the dialog or popup it opens,
 * then checks both the stored Settings value and what the running activity or home list shows. The
 * private helpers find screens and dialogs by fragment tag, search a view tree depth-first for a
 * widget of a given class, and give a RecyclerView a size so its rows exist before one is tapped.
 * Each step that posts work is followed by idle() so the main looper runs it before the next
 * assertion.
 */
package ru.cynetra.safediary

import android.app.Dialog
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import java.time.Duration

/**
 * Setting selectedItemId on the nav view takes the same path as a tap on the settings item; the
 * idle afterwards lets the fragment transaction run, so the returned activity already has
 * SettingsFragment attached.
 */
private fun ActivityController<MainActivity>.openSettings(): MainActivity {
    get().findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
    idle()
    return get()
}

/**
 * The !! and requireView make a missing screen, or one without a view, fail the test right here
 * rather than later with a null view.
 */
private fun MainActivity.screen(tag: String): View = supportFragmentManager.findFragmentByTag(tag)!!.requireView()

/**
 * The idle comes first because a dialog fragment shown by a click is committed asynchronously;
 * before that the tag lookup returns null and the cast throws.
 */
private fun MainActivity.dialog(tag: String): Dialog {
    idle()
    return (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog()
}

/**
 * Pre-order walk: the view itself is tested first, then each child subtree in index order, and the
 * first match ends the walk. It returns null when no view in the tree is an instance of type.
 */
private fun <T : View> View.first(type: Class<T>): T? {
    if (type.isInstance(this)) return type.cast(this)
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).first(type)?.let { return it }
    return null
}

/**
 * An unmeasured RecyclerView has no rows laid out, so findViewHolderForAdapterPosition would give
 * null. Measuring with spec 0 (unspecified) and laying out 1000 by 3000 pixels creates holders for
 * the rows that fit; a position below that height still fails the !!.
 */
private fun RecyclerView.clickRow(position: Int) {
    measure(0, 0)
    layout(0, 0, 1000, 3000)
    findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    idle()
}

/**
 * Resolves colorPrimary through the given context's theme, so a ContextThemeWrapper with a style
 * and the activity itself can be compared to tell which theme the activity now uses.
 */
private fun primaryColor(context: android.content.Context) = getColorFromAttr(context, R.attr.colorPrimary)

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun themeAndDarkModeAreStoredAndTheActivityShowsThem() {
        val controller = launch()
        controller.openSettings().screen("SettingsFragment").findViewById<View>(R.id.themeSettings).performClick()
        // Row 3 of the theme list is expected to store theme 3 and give the activity the Sunset
        // style's primary color; the extra idle runs whatever the selection posted before the
        // checks.
        controller.get().dialog("ThemeDialog").window!!.decorView.first(RecyclerView::class.java)!!.clickRow(3)
        idle()

        assertEquals(3, Settings.theme)
        assertEquals(primaryColor(ContextThemeWrapper(controller.get(), R.style.Sunset)), primaryColor(controller.get()))

        // The dark mode dialog is an AlertDialog, so its list row 1 is tapped through
        // performItemClick; the night check masks uiMode with UI_MODE_NIGHT_MASK because uiMode
        // also carries the UI type bits.
        controller.get().screen("SettingsFragment").findViewById<View>(R.id.darkTheme).performClick()
        (controller.get().dialog("DarkThemeDialog") as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        idle()

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, Settings.nightMode)
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
            controller.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun fontIsStoredAndTheHomeListUsesItAtOnce() {
        // One entry is stored before launch so the home list later has a row whose text size can
        // be measured.
        DiaryDatabase.instance.diaryDao().add(DiaryEntry(null, "Hello", 1000L, mutableListOf(), "", 2))
        val controller = launch()
        val activity = controller.openSettings()
        activity.screen("SettingsFragment").findViewById<View>(R.id.font).performClick()
        val dialog = activity.dialog("FontDialog")
        dialog.findViewById<RecyclerView>(R.id.fontList).clickRow(3)
        // Setting progress directly fires the seek bar's change listener as a drag would; the test
        // expects progress 10 to be stored as size 20 and shown that way in the font row's state
        // text.
        dialog.findViewById<SeekBar>(R.id.fontSize).progress = 10
        idle()

        assertEquals(3, Settings.fontId)
        assertEquals(20, Settings.fontSize)
        assertEquals("Neucha \u2022 20", activity.screen("SettingsFragment").findViewById<TextView>(R.id.fontState).text)
        val posts = activity.screen("HomeFragment").findViewById<RecyclerView>(R.id.posts)
        // The home list loads its rows off the main thread, so the loop measures and lays it out
        // again until a child appears. textSize is in pixels, so 20f matches the stored size while
        // one sp is one pixel, as on Robolectric's default mdpi screen.
        waitFor { posts.measure(0, 0); posts.layout(0, 0, 1000, 3000); posts.childCount > 0 }
        assertEquals(20f, posts.getChildAt(0).findViewById<TextView>(R.id.text).textSize)
    }

    @Test
    fun homeToolbarShowsTheTipAndTheChosenStyleAndTitle() {
        // The counter is preset before launch; the test then expects a popup tip to be showing
        // once the list is visible and one more second has passed.
        Settings.launchCounter = 4
        DiaryDatabase.instance.diaryDao().add(DiaryEntry(null, "Hello", 1000L, mutableListOf(), "", 2))
        val activity = launch().get()
        val home = activity.screen("HomeFragment")
        waitFor { home.findViewById<View>(R.id.posts).visibility == View.VISIBLE }
        // idleFor moves the main looper's clock forward one second, so posts delayed up to that
        // time run too, not only those already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true)

        home.findViewById<View>(R.id.toolbar).performLongClick()
        val dialog = activity.dialog("ToolbarSettings")
        // Each edit of the title field is expected to reach the collapsing toolbar at once; a
        // title of a single space is treated as blank and brings back the greeting.
        dialog.findViewById<EditText>(R.id.toolbarTitle).setText("My diary")
        idle()
        assertEquals("My diary", home.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)
        dialog.findViewById<EditText>(R.id.toolbarTitle).setText(" ")
        idle()
        assertEquals(getGreetingsMessage(activity), home.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title)

        // Checking the small size stores a toolbar that is not expandable and swaps which app bar
        // is visible: appbar2 shown, appbar gone.
        dialog.findViewById<RadioGroup>(R.id.toolbarBox).check(R.id.smallSize)
        idle()
        assertFalse(Settings.isToolbarExpandable)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.appbar2).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.appbar).visibility)
    }

    @Test
    fun lineCountAndDisplaySwitchesAreStored() {
        val activity = launch().openSettings()
        val settings = activity.screen("SettingsFragment")
        val lines = settings.findViewById<EditText>(R.id.numberOfLines)
        lines.setText("3")
        // The count is only taken when the editor action fires, so IME_ACTION_DONE stands in for
        // the keyboard's done key.
        lines.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Each of the four rows is tapped once, flipping its switch from the default that freshApp
        // left.
        for (row in listOf(R.id.showAttachements, R.id.showMood, R.id.screenshot, R.id.checkForUpdates))
            settings.findViewById<View>(row).performClick()
        idle()

        assertEquals(3, Settings.numberOfLines)
        assertFalse(Settings.showAttachments)
        assertFalse(Settings.showMood)
        assertTrue(Settings.disableScreenshots)
        // FLAG_SECURE on the live window shows the screenshot setting took effect in the running
        // activity, not only in storage.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertFalse(Settings.checkForUpdates)
    }

    @Test
    fun lineCountOfZeroShowsTheIntervalAndKeepsTheOldValue() {
        val activity = launch().openSettings()
        val lines = activity.screen("SettingsFragment").findViewById<EditText>(R.id.numberOfLines)
        // Zero lies outside the 1 to 20 range named in the error text, so the field shows that
        // message and the stored count stays at 6.
        lines.setText("0")
        lines.onEditorAction(EditorInfo.IME_ACTION_DONE)

        assertEquals(activity.getString(R.string.linesInterval, 1, 20), lines.error)
        assertEquals(6, Settings.numberOfLines)
    }

    @Test
    fun languageFromThePopupBecomesTheAppLocale() {
        val activity = launch().openSettings()
        activity.screen("SettingsFragment").findViewById<View>(R.id.language).performClick()
        idle()
        // The language row opens a PopupWindow rather than a dialog fragment, so it is found
        // through the application shadow's latest popup; its list row 1 is expected to set the
        // application locales to the tag ru.
        val popup: PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.first(ListView::class.java)!!.let { it.performItemClick(it, 1, 1) }
        idle()

        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun sevenTapsOnTheToolbarOpenHiddenSettingsThatToggleFormatting() {
        val activity = launch().openSettings()
        val toolbar = activity.screen("SettingsFragment").findViewById<View>(R.id.toolbar)
        // Seven taps in a row on the settings toolbar open the hidden settings dialog, which
        // dialog() waits for; tapping its useFormatting row turns formatting off.
        repeat(7) { toolbar.performClick() }
        activity.dialog("HiddenSettingsDialog").findViewById<View>(R.id.useFormatting).performClick()

        assertFalse(Settings.useFormatting)
    }
}
