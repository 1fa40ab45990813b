/*
 * Runs the entry editor and viewer end to end under Robolectric: text formatting, colour, font,
 * date, mood, background, tags and attachments are set through the UI, then checked in the stored
 * entry and again after reopening it from the home list. The top-level helpers share one pattern:
 * find views in the topmost fragment, tap them, and then save() or openEntry(). save() must run
 * while the editor is on top, and openEntry() takes the newest entry by list position. Camera,
 * gallery and permission results are played back through shadowOf(activity) against the requests
 * the app has just started.
 */
package ru.cynetra.safediary

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.File
import java.io.RandomAccessFile
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.wordpress.aztec.AztecText
import org.wordpress.aztec.spans.AztecHeadingSpan
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.db.DiaryEntryWithAttachments
import ru.cynetra.safediary.db.DiaryLocation
import ru.cynetra.safediary.fragments.MapMode

/**
 * A getter rather than a stored value, so the DAO always comes from the current database instance.
 */
private val dao get() = DiaryDatabase.instance.diaryDao()

/** The view of the screen on top (fragments are added over each other, so ids repeat). */
private fun <T : View> MainActivity.find(id: Int): T =
    supportFragmentManager.findFragmentByTag(topScreen())?.view?.findViewById(id) ?: findViewById(id)

private fun MainActivity.tap(id: Int) {
    find<View>(id).performClick()
    idle()
}

private val MainActivity.editor get() = find<AztecText>(R.id.editor)

/**
 * Replaces the whole content at once instead of typing it key by key.
 */
private fun MainActivity.typeText(text: String) = editor.setText(text)

/** Save in the editor's menu; returns the stored entry. */
private fun MainActivity.save(): DiaryEntryWithAttachments {
    shadowOf(this).clickMenuItem(R.id.menu_save)
    idle()
    assertTrue(topScreen() != "EntryEditFragment")
    return dao.getWithAttachments(dao.getAllEntryIds().filter { it != 0L }.max())
}

/** Opens the newest entry from the home list in EntryFragment. */
private fun MainActivity.openEntry() {
    val posts = find<RecyclerView>(R.id.posts)
    // Waits until the list shows every non-zero entry, so that position 0 is the newest one.
    waitFor { posts.adapter!!.itemCount == dao.getAllEntryIds().count { it != 0L } }
    posts.scrollToPosition(0)
    later()
    posts.getChildAt(0).performClick()
    // Waits until the entry screen is on top and its text has been filled in.
    waitFor { topScreen() == "EntryFragment" && find<TextView>(R.id.text).text.isNotEmpty() }
}

private fun string(id: Int) = Application.instance.getString(id)

private fun toast() = ShadowToast.getTextOfLatestToast()

/** A small picture written where the app expects it. */
private fun picture(file: File): File {
    // Creates the parent folder first, since a shared file's cache folder or the image folder may
    // not exist yet.
    file.parentFile!!.mkdirs()
    file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** The camera app, started from the attach menu, takes a picture into the file the editor made for it. */
private fun MainActivity.takePhoto(): File {
    tap(R.id.attach)
    tapInPopup(string(R.string.take_photo))
    val camera = shadowOf(this).nextStartedActivityForResult.intent
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
    // The editor creates an empty file in the image folder for the camera to fill. `single` fails
    // if there is none or more than one. The picture written into it plays the part of the
    // camera's output.
    val file = picture(Application.instance.getImageFolder().listFiles()!!.single { it.length() == 0L })
    // The result carries no data, so the photo is only known through the file the editor created.
    shadowOf(this).receiveResult(camera, Activity.RESULT_OK, null)
    idle()
    return file
}

/** A file of another app that the gallery hands over as a content URI. */
private fun shared(name: String, size: Long = 0): Uri {
    val file = File(Application.instance.cacheDir, name)
    // With a size, the file is only set to that length and no bytes are written; without one, it
    // is a small PNG.
    if (size > 0) RandomAccessFile(file, "rw").use { it.setLength(size) } else picture(file)
    // The URI is served by the app's FileProvider, as a gallery's content URI would be, so the app
    // has to copy it in.
    return FileProvider.getUriForFile(Application.instance, "ru.cynetra.safediary.fileprovider", file)
}

/** A diary that already holds an entry with these attachments (and a place, when asked). */
private fun diaryWith(vararg attachments: Pair<String, AttachmentType>, place: Boolean = false): Long {
    val entry = DiaryEntry(null, "With media", System.currentTimeMillis(), mutableListOf(), "", 2)
    if (place) entry.locations.add(DiaryLocation(null, 0, "Park", MapMode.MAP_DEFAULT, 55.7, 37.6))
    val id = dao.add(entry)
    // Every attachment gets a real 40×30 picture in the image folder, whatever its type. The
    // seventh argument is true only for the first one.
    dao.add(attachments.mapIndexed { i, (name, type) ->
        val file = picture(File(Application.instance.getImageFolder(), name))
        DiaryAttachment(null, id, file.absolutePath, 40, 30, type, i == 0)
    })
    // The returned id lets tests look up this entry's attachments.
    return id
}

/**
 * Maps index 0–9 to the ten image slots; index 10 or more throws.
 */
private fun ViewGroup.imageView(index: Int): ImageView = findViewById(
    listOf(R.id.img0, R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6, R.id.img7, R.id.img8, R.id.img9)[index])

/** The editor's 'X' badge on the attachment at [index]. */
private fun ViewGroup.removeBadge(index: Int): View {
    val image = imageView(index)
    val grid = image.parent as ViewGroup
    // The badge is a clickable sibling in the image's parent whose end is constrained to the
    // image's end. `first` throws if there is no such view.
    return (0 until grid.childCount).map { grid.getChildAt(it) }.first {
        it.hasOnClickListeners() && (it.layoutParams as ConstraintLayout.LayoutParams).endToEnd == image.id
    }
}

/**
 * freshApp() runs before every test, and each test opens its own editor or launches the activity.
 */
@RunWith(RobolectricTestRunner::class)
class EditorTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun formattingOnTheSelectionIsSavedAsHtmlAndShown() {
        val activity = openEditor()
        activity.typeText("Hello world")
        // Selects "Hello" (0–5); the link later goes on "world" (6–11).
        activity.editor.setSelection(0, 5)
        listOf(R.id.formatBold, R.id.formatItalic, R.id.formatUnderline, R.id.formatStrike, R.id.formatAlignCenter)
            .forEach { activity.tap(it) }
        activity.tap(R.id.formatHeading)
        tapInPopup(string(R.string.heading_1))
        activity.editor.setSelection(6, 11)
        activity.tap(R.id.formatLink)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("https://example.org")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        // Every tag wraps only "Hello", the link wraps "world", and the centre alignment ends up
        // as a style on the h1.
        assertEquals("<h1 style=\"text-align:center\"><b><i><s><u>Hello</u></s></i></b> <a href=\"https://example.org\">world</a></h1>",
            activity.save().diaryEntry.text)
        activity.openEntry()
        val shown = activity.find<TextView>(R.id.text).text as Spanned
        assertEquals("Hello world", shown.toString())
        // Only bold and italic show up as StyleSpans; underline and strike use other span types.
        assertEquals(setOf(Typeface.BOLD, Typeface.ITALIC), shown.getSpans(0, 5, StyleSpan::class.java).map { it.style }.toSet())
        assertEquals("https://example.org", shown.getSpans(6, 11, URLSpan::class.java).single().url)
        assertEquals(1, shown.getSpans(0, 11, AztecHeadingSpan::class.java).single().level)
    }

    @Test
    fun italicTextInAHeadingStaysItalic() {
        // The paint a line of text is drawn with at [index]: its character spans applied in their order, as TextLine does.
        fun Spanned.paintAt(index: Int) = TextPaint().also { paint ->
            getSpans(index, index + 1, CharacterStyle::class.java).forEach { it.updateDrawState(paint) }
        }
        val activity = openEditor()
        activity.typeText("Title")
        activity.editor.setSelection(0, 5)
        activity.tap(R.id.formatItalic)
        activity.tap(R.id.formatHeading)
        tapInPopup(string(R.string.heading_1))
        // The heading adds bold, so the italic text has to be drawn bold-italic.
        assertEquals(Typeface.BOLD_ITALIC, activity.editor.text!!.paintAt(2).typeface.style)

        assertEquals("<h1><i>Title</i></h1>", activity.save().diaryEntry.text)
        activity.openEntry()
        assertEquals(Typeface.BOLD_ITALIC, (activity.find<TextView>(R.id.text).text as Spanned).paintAt(2).typeface.style)
    }

    @Test
    fun withoutFormattingTheTextIsSavedPlain() {
        // With formatting off, the bold tap has no effect, and "<" is stored as is instead of
        // being escaped.
        Settings.useFormatting = false
        val activity = openEditor()
        activity.typeText("a < b")
        activity.editor.setSelection(0, 1)
        activity.tap(R.id.formatBold)
        assertEquals("a < b", activity.save().diaryEntry.text)
    }

    @Test
    fun textColourNeedsASelectionAndColoursIt() {
        val activity = openEditor()
        activity.typeText("Red rose")
        activity.tap(R.id.textColor)
        // With nothing selected, the colour button only shows the select_text toast.
        assertEquals(string(R.string.select_text), toast())

        activity.editor.setSelection(0, 3)
        activity.tap(R.id.textColor)
        val swatches = shadowOf(Application.instance).latestPopupWindow.contentView as ViewGroup
        ((swatches.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        idle()

        assertEquals("<span style=\"color:#fff44336\">Red</span> rose", activity.save().diaryEntry.text)
        activity.openEntry()
        val shown = activity.find<TextView>(R.id.text).text as Spanned
        // The colour is ARGB: 0xFFF44336 as an Int is negative, and it matches the "#fff44336" in
        // the HTML.
        assertEquals(0xFFF44336.toInt(), shown.getSpans(0, 3, ForegroundColorSpan::class.java).single().foregroundColor)
    }

    @Test
    fun entryFontAndSizeAreChosenInThePreviewDialog() {
        val activity = openEditor()
        activity.typeText("Font")
        activity.tap(R.id.formatFont)
        val dialog = ShadowDialog.getLatestDialog()
        val fonts = dialog.findViewById<RecyclerView>(R.id.fontList)
        fonts.getChildAt(2).performClick()
        // Progress 10 shows up as 20 in both the editor and the saved entry. The pixel size
        // divided by scaledDensity gives the size in sp.
        dialog.findViewById<SeekBar>(R.id.fontSize).progress = 10
        dialog.findViewById<View>(R.id.save).performClick()
        idle()
        assertEquals(20f, activity.editor.textSize / activity.resources.displayMetrics.scaledDensity, 0.1f)

        val saved = activity.save().diaryEntry
        assertEquals(FontProvider.data[2].id, saved.fontId)
        assertEquals(20, saved.fontSize)
        activity.openEntry()
        assertEquals(20f, activity.find<TextView>(R.id.text).textSize / activity.resources.displayMetrics.scaledDensity, 0.1f)
    }

    @Test
    fun dateAndTimeAreSetByThePicker() {
        val activity = openEditor()
        activity.typeText("Then")
        shadowOf(activity).clickMenuItem(R.id.menu_date)
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("DateTimePicker")!!.requireView()
        // Calendar months start at 0, so 4 means May; the saved date should read 9 May 2021 at
        // 07:30.
        dialog.findViewById<DatePicker>(R.id.datePicker).updateDate(2021, 4, 9)
        dialog.findViewById<TimePicker>(R.id.timePicker).apply { hour = 7; minute = 30 }
        dialog.findViewById<View>(R.id.ok).performClick()
        idle()

        val date = Calendar.getInstance().apply { timeInMillis = activity.save().diaryEntry.date }
        assertEquals(listOf(2021, 4, 9, 7, 30), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE).map { date.get(it) })
        activity.openEntry()
        assertTrue(activity.find<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title.contains("2021"))
    }

    @Test
    fun moodIsPickedFromThePopupAndHiddenWhenOff() {
        val activity = openEditor()
        activity.typeText("Fine")
        activity.tap(R.id.mood)
        // The first mood in the array is stored as 0.
        tapInPopup(activity.resources.getStringArray(R.array.moods)[0])
        assertEquals(0, activity.save().diaryEntry.mood)

        Settings.showMood = false
        // A newly opened editor hides its mood button while the setting is off.
        assertEquals(View.GONE, openEditor().find<View>(R.id.mood).visibility)
    }

    @Test
    fun backgroundIsPickedAndShownByTheEntry() {
        val activity = openEditor()
        activity.typeText("Stars")
        activity.tap(R.id.background)
        val list = activity.find<RecyclerView>(R.id.backgroundsRecyclerView)
        // The tiles load asynchronously, so the test waits until a third one exists.
        waitFor { list.childCount > 2 }
        list.getChildAt(2).findViewById<View>(R.id.background_image).performClick()
        idle()

        assertEquals(11, activity.save().diaryEntry.background)
        activity.openEntry()
        assertTrue(activity.find<View>(R.id.content).background is BitmapDrawable)
    }

    @Test
    fun tagsAreAddedRemovedPickedAndCountedOnSave() {
        // Before the new entry, "work" is on two entries and "art" on one.
        dao.add(DiaryEntry(null, "one", 1L, mutableListOf("work", "art"), "", 2))
        dao.add(DiaryEntry(null, "two", 2L, mutableListOf("work"), "", 2))
        val activity = openEditor()
        activity.typeText("Day")
        val input = activity.find<AutoCompleteTextView>(R.id.tagTextInput)
        val chips = activity.find<ChipGroup>(R.id.tags)
        fun chipTexts() = (0 until chips.childCount).mapNotNull { (chips.getChildAt(it) as? Chip)?.text?.toString() }

        input.setText("sun")
        activity.tap(R.id.showTags)
        input.setText("moon")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals(listOf("sun", "moon"), chipTexts())
        // A delete key press removes the last chip, "moon".
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        assertEquals(listOf("sun"), chipTexts())

        input.setText("wo")
        // Only "work" starts with "wo", so exactly one suggestion is offered.
        waitFor { input.adapter.count == 1 }
        // Robolectric draws no dropdown; a tap on its first suggestion reaches the field's listener so.
        input.onItemClickListener.onItemClick(null, null, 0, 0)
        idle()
        activity.tap(R.id.showTags)
        val popup = shadowOf(Application.instance).latestPopupWindow.contentView
        val popupList = popup.findViewById<RecyclerView>(R.id.tagList)
        fun popupTags() = (0 until popupList.childCount).map { popupList.getChildAt(it).findViewById<TextView>(R.id.tagChip).text.toString() }
        // Order before any sorting is chosen: the suggestion just picked, the older tag, then the
        // new chip.
        assertEquals(listOf("work", "art", "sun"), popupTags())
        popup.findViewById<View>(R.id.sortBy).performClick()
        idle()
        tapInPopup(string(R.string.by_alphabet))
        assertEquals(listOf("art", "sun", "work"), popupTags())
        // Tapping "art", now first in the alphabetical order, adds it to the entry.
        popupList.getChildAt(0).findViewById<View>(R.id.tagChip).performClick()
        idle()

        assertEquals(listOf("sun", "work", "art"), activity.save().diaryEntry.tags)
        // Saving adds one to every tag used: art 1+1=2, sun 0+1=1, work 2+1=3.
        assertEquals(mapOf("art" to 2L, "sun" to 1L, "work" to 3L), dao.getTags().associate { it.name to it.number })
        activity.openEntry()
        val shown = activity.find<ViewGroup>(R.id.tags)
        assertEquals(listOf("sun", "work", "art"), (0 until 3).map { (shown.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun aRefusedTagSaysWhyAndIsNotStored() {
        val activity = openEditor()
        activity.typeText("Day")
        val input = activity.find<AutoCompleteTextView>(R.id.tagTextInput)
        // A space, a hash and an all-underscore tag are each refused with the tag_invalid toast.
        for (bad in listOf("two words", "#hash", "___")) {
            input.setText(bad)
            activity.tap(R.id.showTags)
            assertEquals(string(R.string.tag_invalid), toast())
        }
        // The second "sun" is a duplicate, so it gets tagExists and only one "sun" is stored.
        repeat(2) { input.setText("sun"); activity.tap(R.id.showTags) }
        assertEquals(string(R.string.tagExists), toast())
        assertEquals(listOf("sun"), activity.save().diaryEntry.tags)
    }

    @Test
    fun cameraPhotoIsAttachedAndACancelledVideoDeleted() {
        val activity = openEditor()
        activity.typeText("Snap")
        val photoFile = activity.takePhoto()

        later()
        activity.tap(R.id.attach)
        // A long tap on take photo starts video capture instead.
        tapInPopup(string(R.string.take_photo), long = true)
        val video = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.action)
        // Besides the photo, the only file in the image folder is the one created for the video.
        val videoFile = Application.instance.getImageFolder().listFiles()!!.single { it != photoFile }
        shadowOf(activity).receiveResult(video, Activity.RESULT_CANCELED, null)
        idle()
        // A cancelled capture removes the file that was created for it.
        assertFalse(videoFile.exists())

        val saved = activity.save()
        assertEquals(listOf(photoFile.absolutePath), saved.attachments.map { it.path })
        // The only photo also becomes the entry's main image.
        assertEquals(photoFile.absolutePath, saved.diaryEntry.mainImage)
        activity.openEntry()
        assertTrue(activity.find<ViewGroup>(R.id.imagesPlaceholder).imageView(0).isShown)
    }

    @Test
    fun galleryItemsAreCopiedCutToTenAndLargeOnesCopiedByTheDialog() {
        val activity = openEditor()
        activity.typeText("Trip")
        activity.tap(R.id.attach)
        tapInPopup(string(R.string.attach_media))
        val single = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(single, Activity.RESULT_OK, Intent().setData(shared("first.png")))
        idle()

        later()
        activity.tap(R.id.attach)
        tapInPopup(string(R.string.attach_media))
        val many = shadowOf(activity).nextStartedActivityForResult.intent
        // 52428800 + 1 bytes puts one byte over 50 MiB. Together with ten pictures and the one
        // already attached, that is 12 items, so the attach_limit_msg toast appears.
        val uris = listOf(shared("big.mp4", 52428800L + 1)) + (1..10).map { shared("p$it.png") }
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(many, Activity.RESULT_OK, Intent().apply { clipData = clip })
        idle()
        assertTrue(ShadowToast.showedToast(string(R.string.attach_limit_msg)))
        // The large item goes through PrepareFilesDialog, and the test waits up to 30 for that
        // dialog to go away.
        waitFor(30) { activity.supportFragmentManager.findFragmentByTag("PrepareFilesDialog") == null }

        later()
        activity.tap(R.id.attach)
        tapInPopup(string(R.string.take_photo))
        // At 10 attachments, even the camera is refused.
        assertEquals(string(R.string.attach_limit_msg), toast())

        val saved = activity.save()
        assertEquals(10, saved.attachments.size)
        assertTrue(saved.attachments.all { File(it.path).parentFile == Application.instance.getImageFolder() })
        // The largest stored file is the full 52428801 bytes, so the big video was copied whole
        // into the image folder.
        assertEquals(52428801L, saved.attachments.map { File(it.path).length() }.max())
        assertEquals(saved.attachments.first().path, saved.diaryEntry.mainImage)
    }

    @Test
    fun attachmentsAreRemovedAndTheCoverSetInTheEditor() {
        val id = diaryWith("a.png" to AttachmentType.IMAGE, "b.png" to AttachmentType.IMAGE, place = true)
        val activity = launch().get()
        activity.openEntry()
        later()
        shadowOf(activity).clickMenuItem(R.id.menu_edit)
        idle()
        assertEquals("EntryEditFragment", activity.topScreen())
        val images = activity.find<ViewGroup>(R.id.imagesPlaceholder)
        val saved = File(dao.getAttachments(id).first { it.path.endsWith("a.png") }.path)

        images.removeBadge(0).performClick()
        idle()
        assertTrue(saved.exists())
        images.imageView(0).performClick()
        val draft = activity.takePhoto()
        // After the photo, the badge at index 1 belongs to the unsaved camera photo, whose file is
        // deleted at once.
        images.removeBadge(1).performClick()
        idle()
        assertFalse(draft.exists())
        // With attachments hidden in settings, tapping an image only shows the
        // show_attachement_disabled toast.
        Settings.showAttachments = false
        images.imageView(0).performClick()
        assertEquals(string(R.string.show_attachement_disabled), toast())
        activity.tap(R.id.removeLocation)

        val entry = activity.save()
        assertFalse(saved.exists())
        assertEquals(listOf("b.png"), entry.attachments.map { File(it.path).name })
        // With a.png gone, the cover moves to b.png. The place is removed, so only locations
        // flagged camera can remain.
        assertTrue(entry.diaryEntry.mainImage.endsWith("b.png"))
        assertTrue(entry.locations.none { !it.camera })
    }

    @Test
    fun theViewerOpensAtTheTappedImageSwipesPlaysAVideoAndTogglesFullScreen() {
        diaryWith("a.png" to AttachmentType.IMAGE, "b.mp4" to AttachmentType.VIDEO)
        val activity = launch().get()
        activity.openEntry()
        // A tap with no touch point is what the video's play badge hands on: the viewer plays it at once.
        activity.find<ViewGroup>(R.id.imagesPlaceholder).imageView(1).performClick()
        idle()
        assertEquals("ImageViewerFragment", activity.topScreen())
        val pager = activity.find<ViewPager>(R.id.viewPager)
        // The viewer opens at the tapped item, index 1. The preview is hidden and the player is
        // set to play.
        assertEquals(1, pager.currentItem)
        assertEquals(View.GONE, pager.findViewById<View>(R.id.videoPreview).visibility)
        assertTrue(pager.findViewById<PlayerView>(R.id.videoPlayerView).player!!.playWhenReady)

        pager.currentItem = 0
        idle()
        val toolbar = activity.find<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // Back on item 0, the title counts images as 1 of 2.
        assertEquals(activity.getString(R.string.nav_title_image, 1, 2), toolbar.title)
        val shown = toolbar.visibility
        activity.tap(R.id.image)
        // Tapping the image shows or hides the toolbar.
        assertTrue(toolbar.visibility != shown)
    }

    @Test
    fun anAttachmentIsSavedToTheGalleryOrSharedAndARefusedPermissionExplained() {
        diaryWith("a.png" to AttachmentType.IMAGE)
        val activity = launch().get()
        activity.openEntry()
        val image = activity.find<ViewGroup>(R.id.imagesPlaceholder).imageView(0)
        image.performLongClick()
        idle()
        tapInPopup(string(R.string.save_to_gallery))
        assertEquals(string(R.string.file_saved_successfully), toast())

        image.performLongClick()
        idle()
        tapInPopup(string(R.string.share))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing wraps an ACTION_SEND intent in a chooser.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        // With SDK_INT at 28, saving to the gallery first asks for WRITE_EXTERNAL_STORAGE; -1 is
        // PERMISSION_DENIED.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            image.performLongClick()
            idle()
            tapInPopup(string(R.string.save_to_gallery))
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
            idle()
        } finally {
            // Runs in finally, so the changed static value is reset to 35 even when a step fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // A refused permission is explained by NoPermissionsDialog.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("NoPermissionsDialog"))
    }
}
