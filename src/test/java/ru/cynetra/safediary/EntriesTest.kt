/*
 * Drives the diary's main screens through Robolectric against the real database. Each test stores
 * entries through the DAO, launches MainActivity, acts on views, and then checks both what is
 * shown and what is stored. The private helpers at the top turn common gestures into calls: home
 * rows by adapter position, the top screen's view, a dialog by fragment tag, a toolbar menu click,
 * a popup item chosen by its label and a simulated vertical drag. setUp calls freshApp() before
 * every test. The tall-screen qualifier keeps all rows laid out, so rows() can return each one.
 */
package ru.cynetra.safediary

import android.content.ComponentName
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.DateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.db.DiaryLocation
import ru.cynetra.safediary.db.EntryToBeDeleted
import ru.cynetra.safediary.fragments.DebugFragment
import ru.cynetra.safediary.fragments.MapMode

/**
 * A getter rather than a stored value, so each use reads DiaryDatabase.instance as it is at that
 * moment, not as it was when the file loaded.
 */
private val dao get() = DiaryDatabase.instance.diaryDao()

/**
 * The id is null, so dao.add assigns one, and the tests keep its return value as the entry id.
 * Tags are copied into a mutable list because DiaryEntry takes one. Unless overridden, mood is 2
 * and there is no image.
 */
private fun entry(text: String, date: Long, tags: List<String> = emptyList(), mood: Int = 2, image: String = "") =
    DiaryEntry(null, text, date, tags.toMutableList(), image, mood)

/**
 * Writes a small content into the file so it really exists on disk; tests later check exists() to
 * see whether a deletion removed it.
 */
private fun file(folder: File, name: String) = File(folder, name).apply { writeText("data") }

/**
 * The last argument is true only when the type is IMAGE, so voice attachments get false.
 */
private fun attachment(owner: Long, file: File, type: AttachmentType = AttachmentType.IMAGE) =
    DiaryAttachment(null, owner, file.path, 4, 3, type, type == AttachmentType.IMAGE)

/** The home list's rows by adapter position. */
private fun MainActivity.rows(): List<View> = findViewById<RecyclerView>(R.id.posts).let { rv ->
    (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
}

/**
 * toString() drops any spans, so comparisons see only the characters: "<b>Bold</b> start" rendered
 * as bold is read back as "Bold start".
 */
private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The view of the screen on top (ids like R.id.text recur in the screens below it). */
private fun MainActivity.top(): View = supportFragmentManager.findFragmentByTag(topScreen())!!.requireView()

/**
 * Looks up the DialogFragment by its tag and casts its dialog to AlertDialog; the call fails if no
 * fragment has that tag.
 */
private fun MainActivity.dialog(tag: String) =
    (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

/**
 * Clicks a toolbar item through the activity's shadow, as if the user had chosen it, and calls
 * idle() before returning, so callers can assert straight after.
 */
private fun MainActivity.menu(id: Int) {
    shadowOf(this).clickMenuItem(id)
    idle()
}

/** Taps the item with [text] in the icon popup menu on screen. */
private fun popupItem(text: Int) {
    // The popup appears after the click that opened it, so idle() runs before the latest popup
    // window is read.
    idle()
    // Takes the most recent popup window recorded on the application's shadow; its content holds
    // the item list with id menuItems.
    val items = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.menuItems)
    // [text] is a string resource id, so it is resolved to the visible label; first() throws if no
    // child of the list shows that label.
    val label = items.context.getString(text)
    (0 until items.childCount).map { items.getChildAt(it) }.first { it.text(R.id.text) == label }.performClick()
    idle()
}

/**
 * Opens the overflow menu of home row [row] and taps the popup item whose label is the string
 * resource [item].
 */
private fun MainActivity.openRowMenu(row: Int, item: Int) {
    later()
    // [row] is an adapter position, so it follows the list's order: pinned entries first, then
    // newest.
    rows()[row].findViewById<View>(R.id.entryMenu).performClick()
    popupItem(item)
}

/** Drags the entry screen's content by [dy] pixels and lets go. */
private fun MainActivity.drag(dy: Int) {
    // The events go to the scroll view of whichever screen is on top, so the drag acts on the
    // entry being shown.
    val scroll = top().findViewById<View>(R.id.scrollView)
    // One timestamp serves as both the down time and the event time of every event in the gesture.
    val t = SystemClock.uptimeMillis()
    // Each event is placed at x=100 with no meta state, sent straight to the view, and recycled
    // once it has been dispatched.
    fun send(action: Int, y: Float) = MotionEvent.obtain(t, t, action, 100f, y, 0).also {
        scroll.dispatchTouchEvent(it)
        it.recycle()
    }
    // The gesture starts at y=1000. With dy=-900, the 20 moves step by -45 pixels each and reach
    // y=100, where ACTION_UP lets go.
    send(MotionEvent.ACTION_DOWN, 1000f)
    // dy * i is divided by 20 before it is added. A dy that is not a multiple of 20 therefore
    // gives uneven steps, but the move at i=20 still lands exactly on 1000 + dy.
    for (i in 1..20) send(MotionEvent.ACTION_MOVE, 1000f + dy * i / 20)
    send(MotionEvent.ACTION_UP, 1000f + dy)
    idle()
}

/** A tall screen, so that every row of a list is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class EntriesTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun homeListsPinnedFirstThenNewestAndUnsupportedRowOffersAnUpdate() {
        // Row text is limited to three lines; row 1's maxLines is checked against this value
        // below.
        Settings.numberOfLines = 3
        val activity = launch().get()
        // With nothing stored yet, the empty placeholder is visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noData).visibility)

        // The dates are 1000, 3000, 500 and 2000. The pinned entry (500) comes first despite being
        // the oldest; the rest follow newest first: 3000, 2000, 1000.
        dao.add(entry("older", 1000L))
        dao.add(entry("newer", 3000L, listOf("work"), mood = 4, image = "/img/a.jpg"))
        dao.add(entry("pinned", 500L).apply { pinned = true })
        // Empty text with rawData set. This is the row that opens the update dialog when tapped
        // below.
        dao.add(entry("", 2000L).apply { rawData = "{}" })
        waitFor { activity.rows().size == 4 }

        val rows = activity.rows()
        // Row 2 is skipped here, because it is the entry with no text.
        assertEquals(listOf("pinned", "newer"), rows.take(2).map { it.text(R.id.text) })
        assertEquals("older", rows[3].text(R.id.text))
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.pinned).visibility)
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.pinned).visibility)
        // maxLines follows Settings.numberOfLines, set to 3 above.
        assertEquals(3, rows[1].findViewById<TextView>(R.id.text).maxLines)
        // Mood 4 is shown as the fifth string of the moods array.
        assertEquals(activity.resources.getStringArray(R.array.moods)[4], rows[1].text(R.id.mood))
        assertEquals("work", (rows[1].findViewById<ViewGroup>(R.id.tags).getChildAt(0) as TextView).text.toString())
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.imageBlock).visibility)
        // The subtitle counts all four entries, the pinned one and the textless one included.
        assertEquals("4 entries in your diary", activity.findViewById<TextView>(R.id.subTitleExpanded).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noData).visibility)

        rows[2].performClick()
        idle()
        // The positive button opens the store page for the app's package; the started activity's
        // data URI shows which page.
        activity.dialog("CheckForUpdatesDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=ru.cynetra.safediary",
            shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun addButtonOpensTheEditorAndSaveStoresTheEntryButNotBlankText() {
        dao.add(entry("yesterday", 1000L))
        val activity = openEditor()
        val editor = activity.top().findViewById<EditText>(R.id.editor)

        // Whitespace-only text counts as blank. Saving then sets an error on the editor and leaves
        // the editor on top.
        editor.setText("  ")
        activity.menu(R.id.menu_save)
        assertEquals(activity.getString(R.string.no_text_message), editor.error)
        assertEquals("EntryEditFragment", activity.topScreen())
        // Only "yesterday" is stored; the blank save added nothing.
        assertEquals(1, dao._getEntriesCount())

        editor.setText("Today was good")
        activity.menu(R.id.menu_save)
        // A successful save returns to home, where the new entry is listed above "yesterday".
        waitFor { activity.topScreen() == "HomeFragment" && activity.rows().size == 2 }
        assertEquals(listOf("Today was good", "yesterday"), activity.rows().map { it.text(R.id.text) })
        // A completed save leaves no draft behind.
        assertNull(dao.getDraft())
    }

    @Test
    fun leavingTheEditorKeepsADraftThatHomeOffersAndExitDiscardsWithItsFiles() {
        val controller = launch()
        later()
        controller.get().findViewById<View>(R.id.addEntry).performClick()
        idle()
        controller.get().top().findViewById<EditText>(R.id.editor).setText("Half a thought")
        // Pausing and stopping the activity stores the typed text as a draft, which is read back
        // under id 0.
        controller.pause().stop()
        assertEquals("Half a thought", dao.getDiaryEntry(0)!!.text)
        val photo = file(Application.instance.getImageFolder(), "draft.jpg")
        // An attachment owned by the draft id 0 and flagged as a draft; discarding the draft is
        // expected to delete this photo file.
        dao.add(listOf(attachment(0, photo).apply { draft = true }))
        controller.destroy()

        // A new launch finds the stored draft and offers it in a snackbar; the snackbar's action
        // reopens the editor with the draft text.
        val activity = launch().get()
        val snackText = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.you_have_a_draft), snackText.text.toString())
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idle()
        assertEquals("EntryEditFragment", activity.topScreen())
        assertEquals("Half a thought", activity.top().findViewById<EditText>(R.id.editor).text.toString())

        activity.onBackPressed()
        idle()
        // Confirming the exit dialog discards the draft: afterwards there is no draft row, no
        // photo file and no entries at all.
        activity.dialog("ExitEditModeDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("HomeFragment", activity.topScreen())
        assertNull(dao.getDraft())
        assertFalse(photo.exists())
        assertEquals(0, dao._getEntriesCount())
    }

    @Test
    fun editOpensADraftCopySaveWritesBackAndAnotherDraftAsksFirst() {
        val first = dao.add(entry("first", 1000L))
        dao.add(entry("second", 2000L))
        val activity = launch().get()
        waitFor { activity.rows().size == 2 }
        later()
        // Rows are newest first, so index 1 is "first".
        activity.rows()[1].performClick()
        idle()
        // Editing copies the entry into the draft slot, id 0, and that copy's originalId points
        // back at the stored entry.
        activity.menu(R.id.menu_edit)
        assertEquals("EntryEditFragment", activity.topScreen())
        assertEquals(first, dao.getDiaryEntry(0)!!.originalId)
        val editor = activity.top().findViewById<EditText>(R.id.editor)
        assertEquals("first", editor.text.toString())
        editor.setText("first, edited")
        activity.menu(R.id.menu_save)
        // After saving, the app returns to the entry screen. The original row holds the new text,
        // and the count stays 2, so no extra entry was created.
        waitFor { activity.topScreen() == "EntryFragment" }
        assertEquals("first, edited", dao.getDiaryEntry(first)!!.text)
        assertEquals(2, dao._getEntriesCount())

        // A new entry's draft left from an earlier session; the list shows it first, "second" comes next.
        dao.add(DiaryEntry(0L, "a new one, unsaved", 3000L, mutableListOf(), "", 2))
        // Back on home, the draft is followed by "second" and then "first", so row 1 is "second".
        activity.onBackPressed()
        idle()
        // Choosing edit on "second" while a draft already exists asks first before overwriting
        // that draft.
        activity.openRowMenu(1, R.string.menu_edit)
        // The negative button keeps the existing draft, so the editor opens with the draft's text
        // and not with "second".
        activity.dialog("DraftRewriteDialog").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("a new one, unsaved", activity.top().findViewById<EditText>(R.id.editor).text.toString())
    }

    @Test
    fun rowMenuPinsAnEntryToTheTopAndUnpinsIt() {
        dao.add(entry("older", 1000L))
        dao.add(entry("newer", 2000L))
        val activity = launch().get()
        waitFor { activity.rows().size == 2 }

        // Row 1 is "older" (date 1000); pinning it lifts it above "newer" and shows its pin
        // marker.
        activity.openRowMenu(1, R.string.pin_entry)
        waitFor { activity.rows().first().text(R.id.text) == "older" }
        assertEquals(View.VISIBLE, activity.rows()[0].findViewById<View>(R.id.pinned).visibility)

        // Row 0 is now the pinned "older". Unpinning restores date order, so it drops back to row
        // 1 with its marker hidden.
        activity.openRowMenu(0, R.string.unpin_entry)
        waitFor { activity.rows().first().text(R.id.text) == "newer" }
        assertEquals(View.GONE, activity.rows()[1].findViewById<View>(R.id.pinned).visibility)
    }

    @Test
    fun rowMenuDeletesTheEntryWithItsFilesTagsAndLeavesACloudDeletion() {
        dao.add(entry("keep", 1000L, listOf("work")))
        // The fileId values link the entry and its photo to copies in cloud storage. That is why
        // both ids are expected in the pending deletion record below.
        val gone = dao.add(entry("gone", 2000L, listOf("work", "home")).apply { fileId = "drive-entry" })
        val photo = file(Application.instance.getImageFolder(), "gone.jpg")
        dao.add(listOf(attachment(gone, photo).apply { fileId = "drive-photo" }))
        val activity = launch().get()
        waitFor { activity.rows().size == 2 }

        // Row 0 is "gone", the newer of the two entries.
        activity.openRowMenu(0, R.string.delete)
        activity.dialog("DeleteEntryDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.rows().size == 1 }
        assertEquals("keep", activity.rows()[0].text(R.id.text))
        assertNull(dao.getDiaryEntry(gone))
        assertTrue(dao.getAttachments(gone).isEmpty())
        assertFalse(photo.exists())
        // Each tag of the deleted entry loses one use: "work" goes from 2 to 1 and "home" from 1
        // to 0.
        assertEquals(listOf(1L, 0L), listOf("work", "home").map { dao.getTagByName(it)!!.number })
        // A single pending record pairs the entry's file id with the file ids of its attachments.
        assertEquals(listOf(EntryToBeDeleted("drive-entry", listOf("drive-photo"))), dao.getEntriesToBeDeleted())
    }

    @Test
    fun longPressSelectsTapsToggleAndTheDeleteButtonDeletesTheSelected() {
        // With dates 1000 to 3000, the rows show c, b, a.
        for ((text, date) in listOf("a" to 1000L, "b" to 2000L, "c" to 3000L)) dao.add(entry(text, date))
        val activity = launch().get()
        waitFor { activity.rows().size == 3 }
        // A long press starts selection on row 0, and later taps toggle rows. Row 2 is tapped
        // twice, so it ends unselected, leaving rows 0 and 1 selected.
        activity.rows()[0].performLongClick()
        activity.rows()[1].performClick()
        activity.rows()[2].performClick()
        idle()
        activity.rows()[2].performClick()
        idle()
        assertEquals(listOf(true, true, false), activity.rows().map { it.isSelected })

        later()
        // While rows are selected, the add button opens a dialog to delete them instead of opening
        // the editor.
        activity.findViewById<View>(R.id.addEntry).performClick()
        idle()
        val dialog = activity.dialog("DeleteEntriesDialog")
        // The message counts the two selected entries.
        assertEquals("Delete 2 entries?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.rows().size == 1 }
        // "c" and "b" are gone, leaving "a".
        assertEquals("a", activity.rows()[0].text(R.id.text))

        // Selecting and then deselecting the only row ends selection, so the next tap opens the
        // entry screen.
        activity.rows()[0].performLongClick()
        idle()
        activity.rows()[0].performClick()
        idle()
        later()
        activity.rows()[0].performClick()
        idle()
        assertEquals("EntryFragment", activity.topScreen())
    }

    @Test
    fun entryScreenShowsTheEntryAndOverscrollMovesToItsNeighbours() {
        // The HTML in the text shows as bold with the tags removed. Background 1 gives the content
        // a background drawable, and fontSize 22 becomes the text size in sp.
        val first = dao.add(entry("<b>Bold</b> start", 1000L, listOf("work")).apply { background = 1; fontSize = 22 })
        // One image and one voice attachment make both the images placeholder and the voice notes
        // block visible.
        dao.add(listOf(attachment(first, file(Application.instance.getImageFolder(), "one.jpg")),
            attachment(first, file(Application.instance.getVoiceFolder(), "one.m4a"), AttachmentType.VOICE)))
        dao.add(entry("second", 2000L))
        val activity = launch().get()
        waitFor { activity.rows().size == 2 }
        later()
        activity.rows()[1].performClick()
        waitFor { activity.topScreen() == "EntryFragment" && activity.top().text(R.id.text) == "Bold start" }

        val screen = activity.top()
        val text = screen.findViewById<TextView>(R.id.text)
        assertTrue((text.text as Spanned).getSpans(0, 4, StyleSpan::class.java).any { it.style == Typeface.BOLD })
        // 22 sp is converted to pixels through scaledDensity. For example, a scaledDensity of 1.0
        // gives 22 px.
        assertEquals(22f * text.resources.displayMetrics.scaledDensity, text.textSize)
        // The toolbar title is the entry's date in the default locale's long date format.
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(1000L),
            screen.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("work", (screen.findViewById<ViewGroup>(R.id.tags).getChildAt(0) as TextView).text.toString())
        for (id in listOf(R.id.imagesPlaceholder, R.id.voiceNotes)) assertEquals(View.VISIBLE, screen.findViewById<View>(id).visibility)
        assertTrue(screen.findViewById<View>(R.id.content).background != null)

        // Dragging up by 900 pixels past the content moves to the next, newer entry, "second".
        activity.drag(-900)
        waitFor { activity.top().text(R.id.text) == "second" }
        later()
        // A second drag up stays on "second", since no newer entry exists.
        activity.drag(-900)
        later()
        assertEquals("second", activity.top().text(R.id.text))
        // Dragging down by 900 goes back to the older entry.
        activity.drag(900)
        waitFor { activity.top().text(R.id.text) == "Bold start" }

        // Removing the shown entry straight from the database, with no UI action, switches the
        // screen to its no-entry view.
        dao.removeEntryWithAttachments(first)
        waitFor { activity.top().findViewById<View>(R.id.include_no_entry).visibility == View.VISIBLE }
    }

    @Test
    fun shareSendsAChooserWithTheEntryTextTagsPlacesAndFileUris() {
        val id = dao.add(entry("Sea trip", 1000L, listOf("sea", "summer"), mood = 0).apply {
            // A place named Harbour at coordinates 1.5 and 2.5; the shared text is expected to
            // contain "Harbour: [1.5,2.5]".
            locations.add(DiaryLocation(null, 0, "Harbour", MapMode.MAP_DEFAULT, 1.5, 2.5))
        })
        dao.add(listOf(attachment(id, file(Application.instance.getImageFolder(), "sea.jpg")),
            attachment(id, file(Application.instance.getVoiceFolder(), "waves.m4a"), AttachmentType.VOICE)))
        val activity = launch().get()
        waitFor { activity.rows().size == 1 }
        later()
        activity.rows()[0].performClick()
        waitFor { activity.topScreen() == "EntryFragment" && activity.top().text(R.id.text) == "Sea trip" }
        activity.menu(R.id.menu_share)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.toList()
        // The chooser excludes the app's own ImportActivity, so the app is not offered as a target
        // for its own share.
        assertEquals(listOf(ComponentName(activity, ImportActivity::class.java)), excluded)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // A single send carries several files of different kinds, with the wildcard type.
        assertEquals("*/*", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        val mood = activity.resources.getStringArray(R.array.moods)[0]
        // The text must hold the mood line, a blank line, the entry text, a blank line, the place
        // with its coordinates, and end with the tags as hashtags, each followed by a space.
        assertTrue(text, text.contains("\n$mood\n\nSea trip\n\n") && text.contains("Harbour: [1.5,2.5]") && text.endsWith("#sea #summer "))
        @Suppress("DEPRECATION")
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Files are shared as content URIs from the app's file provider, with images and voice
        // under separate roots, in the order the attachments were added.
        assertEquals(listOf("content://ru.cynetra.safediary.fileprovider/images/sea.jpg",
            "content://ru.cynetra.safediary.fileprovider/voice/waves.m4a"), uris.map { it.toString() })
    }

    @Test
    fun theDebugScreenAddsNothingForAnEmptyCount() {
        val activity = launch().get()
        // Added as the home screen adds it.
        activity.supportFragmentManager.beginTransaction().add(R.id.container, DebugFragment(), "DebugFragment")
            .addToBackStack("DebugFragment").commit()
        idle()
        // An empty count field: the add button is expected to store nothing.
        activity.top().findViewById<EditText>(R.id.numberOfEntries).setText("")
        activity.top().findViewById<View>(R.id.dbg_add_items).performClick()
        var workerDone = false
        // A marker task is posted to dbWorker after the click. Assuming that worker runs tasks in
        // order, once the marker has run, any work the click queued earlier has run too, so the
        // count checked next is final.
        Application.dbWorker.post { workerDone = true }
        waitFor { workerDone }
        assertEquals(0, dao._getEntriesCount())
    }
}
