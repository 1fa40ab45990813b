/*
 * Robolectric tests of the search, calendar and profile screens. They share two entries that setUp
 * seeds for this month: "walk in the park" on day 3 with tag work and mood 0, and "rainy evening"
 * on day 5 with tag home and mood 3. onTop looks views up inside the fragment tagged with
 * topScreen(), which keeps ids that several screens share (posts, tags) from resolving to another
 * screen. rows waits until a list shows a given count, then measures and lays it out so its row
 * views exist. deleteFirst and the calendar's tap build on these.
 */
package ru.cynetra.safediary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.sundeepk.compactcalendarview.CompactCalendarView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SearchCalendarStatsTest {

    private val dao get() = DiaryDatabase.instance.diaryDao()
    /**
     * The id of "rainy evening", kept to check which entry survives a deletion.
     */
    private var rain = 0L

    /** Noon on [day] of this month. */
    private fun day(day: Int) = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, day)
        set(Calendar.HOUR_OF_DAY, 12)
    }.timeInMillis

    @Before
    fun setUp() {
        freshApp()
        dao.add(DiaryEntry(null, "walk in the park", day(3), mutableListOf("work"), "", 0))
        // The last constructor argument is the mood index: mood 3 here and mood 0 for the walk
        // give the profile chart [1, 0, 0, 1, 0].
        rain = dao.add(DiaryEntry(null, "rainy evening", day(5), mutableListOf("home"), "", 3))
        // Entry clicks within a second of the last one (0 at start) are dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Resolves the view in the current top screen's fragment, found by its tag, rather than in the
     * whole activity.
     */
    private fun <T : View> MainActivity.onTop(id: Int): T =
        supportFragmentManager.findFragmentByTag(topScreen())!!.requireView().findViewById(id)

    private fun MainActivity.tab(item: Int) {
        findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
        idle()
    }

    private fun MainActivity.search(text: String) {
        // Sets the query and fires the IME search action, as the keyboard's search key would.
        onTop<EditText>(R.id.searchText).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        idle()
    }

    /** The rows the list shows, laid out; waits for [count] of them. */
    private fun MainActivity.rows(id: Int, count: Int): List<View> {
        val list = onTop<RecyclerView>(id)
        waitFor { list.visibility == View.VISIBLE && list.adapter?.itemCount == count }
        // A fixed 1080×4000 layout makes the RecyclerView create views for its rows; only rows
        // that fit in that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.children.toList()
    }

    private fun View.text() = findViewById<TextView>(R.id.text).text.toString()

    /** Long-presses the first row, taps delete and confirms. */
    private fun MainActivity.deleteFirst(list: Int, count: Int) {
        rows(list, count)[0].performLongClick()
        idle()
        onTop<View>(R.id.delete).performClick()
        idle()
        // The confirmation dialog is found by its tag, and its positive button performs the
        // deletion.
        val dialog = supportFragmentManager.findFragmentByTag("DeleteEntriesDialog") as DialogFragment
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun searchFindsTextAndTagsOpensEntriesAndDeletes() {
        val activity = launch().get()
        // A tag chip in a Home row opens Search on that tag.
        val home = activity.rows(R.id.posts, 2).first { it.text() == "rainy evening" }
        home.findViewById<ViewGroup>(R.id.tags).getChildAt(0).performClick()
        idle()
        assertEquals("SearchFragment", activity.topScreen())
        assertEquals(listOf("rainy evening"), activity.rows(R.id.searchResults, 1).map { it.text() })

        // "park" matches the entry text, not a tag.
        activity.search("park")
        assertEquals(listOf("walk in the park"), activity.rows(R.id.searchResults, 1).map { it.text() })
        activity.search("zzz")
        waitFor { activity.onTop<View>(R.id.noResults).visibility == View.VISIBLE }

        // Typing alone searches once typing pauses.
        activity.onTop<EditText>(R.id.searchText).setText("#work")
        // Three seconds of main-looper time pass the typing pause, so the search on the work tag
        // runs by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        activity.rows(R.id.searchResults, 1)[0].performClick()
        idle()
        assertEquals("EntryFragment", activity.topScreen())
        // A tag chip in the entry opens Search on that tag.
        val chips = activity.onTop<ViewGroup>(R.id.tags)
        // The walk has a single tag, so the entry screen shows one chip once loading is done.
        waitFor { chips.childCount == 1 }
        chips.getChildAt(0).performClick()
        idle()
        assertEquals("SearchFragment", activity.topScreen())

        activity.deleteFirst(R.id.searchResults, 1)
        // The entry deleted is the walk, reached through the work tag, so only the rainy entry's
        // id remains.
        waitFor { dao._getEntriesCount() == 1 }
        assertEquals(rain, dao.getAllEntryIds().single())
    }

    @Test
    fun emptySearchShowsTipsAndNoResults() {
        val activity = launch().get()
        activity.findViewById<View>(R.id.menu_search).performClick()
        idle()
        activity.search("park")
        // A first search shows results, so the checks below prove the blank query hides them
        // again.
        activity.rows(R.id.searchResults, 1)
        // A query of only spaces, a quote and # counts as empty: the tips show while both results
        // and no-results stay hidden.
        activity.search("  \" # ")
        assertEquals(View.VISIBLE, activity.onTop<View>(R.id.searchTips).visibility)
        assertEquals(View.GONE, activity.onTop<View>(R.id.searchResults).visibility)
        assertEquals(View.GONE, activity.onTop<View>(R.id.noResults).visibility)
    }

    @Test
    fun theLastResultKeepsClearOfTheNavigationBarOnceTheKeyboardCloses() {
        val activity = launch().get()
        activity.findViewById<View>(R.id.menu_search).performClick()
        idle()
        activity.search("park")
        val root = activity.supportFragmentManager.findFragmentByTag("SearchFragment")!!.requireView()
        // Insets with a 48 px navigation bar and a keyboard of the given height at the bottom.
        fun insets(ime: Int) = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime)).build()
        ViewCompat.dispatchApplyWindowInsets(root, insets(700))
        // The keyboard opens at 700 px and then closes, so the last row must fall back to the
        // navigation bar's 48 px, not keep the keyboard's height.
        ViewCompat.dispatchApplyWindowInsets(root, insets(0))
        val row = activity.rows(R.id.searchResults, 1).single()
        assertEquals(48, activity.onTop<RecyclerView>(R.id.searchResults).layoutManager!!.getBottomDecorationHeight(row))
    }

    /** Taps [day] of the shown month where the calendar draws it (weeks start on Monday). */
    private fun CompactCalendarView.tap(day: Int) {
        // The calendar is drawn into a throwaway bitmap before the cell position is worked out and
        // touched.
        draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
        val first = Calendar.getInstance().apply { time = firstDayOfCurrentMonth }
        // (DAY_OF_WEEK + 5) % 7 maps Monday to 0 and Sunday to 6. For a month starting on
        // Wednesday (4) the offset is 2, so day 3 is cell 4: Friday in the first week row.
        val cell = day - 1 + (first.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val w = width / 7
        // The height is split into seven rows, a weekday header plus six weeks, which is why y
        // adds 1 to the week index.
        val h = height / 7
        val x = (cell % 7 * w + w / 2).toFloat()
        val y = ((cell / 7 + 1) * h + h / 2).toFloat()
        touch(MotionEvent.ACTION_DOWN, x, y, 0)
        // The up event comes 50 ms after the down, at the same point, so the pair reads as a tap.
        touch(MotionEvent.ACTION_UP, x, y, 50)
        idle()
    }

    /**
     * Both times are offsets from the current uptime; the clock itself is not advanced.
     */
    private fun View.touch(action: Int, x: Float, y: Float, after: Long) {
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now + after, action, x, y, 0))
    }

    @Test
    fun calendarShowsDotsListsDaysAndMonthsAndPicksMonth() {
        val activity = launch().get()
        activity.tab(R.id.navigation_calendar)
        val calendar = activity.onTop<CompactCalendarView>(R.id.calendarView)
        // Both seeded entries fall in this month and show as events; day 3 has exactly one.
        waitFor { calendar.getEventsForMonth(day(1)).size == 2 }
        assertEquals(1, calendar.getEvents(day(3)).size)
        assertEquals(2, activity.rows(R.id.posts, 2).size)

        // Tapping day 3 narrows the list to that day's entry.
        calendar.tap(3)
        assertEquals(listOf("walk in the park"), activity.rows(R.id.posts, 1).map { it.text() })
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // past the double-tap window
        // A second tap on the same day, after the double-tap window, brings back both entries, as
        // the two-row delete that follows shows.
        calendar.tap(3)
        activity.deleteFirst(R.id.posts, 2)
        waitFor { dao._getEntriesCount() == 1 }
        activity.rows(R.id.posts, 1)
        // Day 4 has no entries, so the no-results text names that day.
        calendar.tap(4)
        waitFor { activity.onTop<View>(R.id.noResults).visibility == View.VISIBLE }
        assertEquals(true, activity.onTop<TextView>(R.id.noResultsText).text.startsWith("No entries on 4 "))

        // A swipe to the left shows the next month, which is empty.
        val title = activity.onTop<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        val month = title.title.toString()
        val w = calendar.width.toFloat()
        // Moves from 90% to 10% of the width over 90 ms, a right-to-left swipe.
        calendar.touch(MotionEvent.ACTION_DOWN, w * 0.9f, 200f, 0)
        calendar.touch(MotionEvent.ACTION_MOVE, w * 0.5f, 200f, 30)
        calendar.touch(MotionEvent.ACTION_MOVE, w * 0.1f, 200f, 60)
        calendar.touch(MotionEvent.ACTION_UP, w * 0.1f, 200f, 90)
        // Each search shows "no entries" for a moment (paging's empty first list) before the real result.
        waitFor { title.title.toString() != month && activity.onTop<TextView>(R.id.noResultsText).text.startsWith("No entries in ") }
        assertEquals(View.VISIBLE, activity.onTop<View>(R.id.noResults).visibility)

        // Tapping the toolbar title opens the month and year selector.
        title.performClick()
        idle()
        assertEquals(View.VISIBLE, activity.onTop<View>(R.id.yearSelector).visibility)
        activity.onTop<NumberPicker>(R.id.yearPicker).apply { assertEquals(1970 to 2100, minValue to maxValue); value = 1970 }
        // Month 0 is January, so the title becomes "January 1970".
        activity.onTop<NumberPicker>(R.id.monthPicker).value = 0
        activity.onTop<View>(R.id.selectMonthYear).performClick()
        idle()
        assertEquals("January 1970", title.title.toString())
    }

    @Test
    fun profileChartsMoodsMonthsAndTagsAndShowsNoData() {
        val activity = launch().get()
        activity.tab(R.id.navigation_profile)
        val moods = activity.onTop<BarChart>(R.id.moodStatChart)
        val months = activity.onTop<LineChart>(R.id.entryStatChar)
        val tags = activity.onTop<ViewGroup>(R.id.tags)
        waitFor { moods.data != null && months.data != null && tags.childCount == 2 }
        // Mood bars count entries per mood index 0–4: the walk has mood 0 and the rainy evening
        // mood 3.
        assertEquals(listOf(1f, 0f, 0f, 1f, 0f), moods.data!!.entries.map { it.y })
        // The month chart has six points ending with the current month, which holds both entries.
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 2f), months.data!!.entries.map { it.y })

        val cloud = tags.children.map { it as TextView }.toList()
        assertEquals(listOf("home", "work"), cloud.map { it.text.toString() })
        // A long press on the work chip toasts its entry count, and a tap opens Search on that
        // tag.
        cloud[1].performLongClick()
        assertEquals("1 entry", ShadowToast.getTextOfLatestToast())
        cloud[1].performClick()
        idle()
        assertEquals(listOf("walk in the park"), activity.rows(R.id.searchResults, 1).map { it.text() })

        activity.onBackPressed()
        idle()
        dao.clearAll(true)
        // Once every entry is cleared, both charts lose their data and the tag cloud gives way to
        // noTagsMessage.
        waitFor { moods.data == null && months.data == null && tags.visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.onTop<View>(R.id.noTagsMessage).visibility)
    }

    @Test
    fun monthChartDropsAMonthWhoseEntriesAreDeletedInSearch() {
        // Adds "old walk" on day 3 of the previous month at noon, with tag old and mood 1, which
        // makes the fifth month point 1.
        dao.add(DiaryEntry(null, "old walk", Calendar.getInstance().apply { timeInMillis = day(3); add(Calendar.MONTH, -1) }.timeInMillis, mutableListOf("old"), "", 1))
        val activity = launch().get()
        activity.tab(R.id.navigation_profile)
        val months = activity.onTop<LineChart>(R.id.entryStatChar)
        val tags = activity.onTop<ViewGroup>(R.id.tags)
        waitFor { months.data?.entries?.map { it.y } == listOf(0f, 0f, 0f, 0f, 1f, 2f) && tags.childCount == 3 }

        // With tags shown as home, old, work, index 1 is old; its search finds only the old walk,
        // so deleting it empties the previous month's point again.
        tags.getChildAt(1).performClick()
        idle()
        activity.deleteFirst(R.id.searchResults, 1)
        activity.onBackPressed()
        idle()
        waitFor { months.data?.entries?.map { it.y } == listOf(0f, 0f, 0f, 0f, 0f, 2f) }
    }
}
