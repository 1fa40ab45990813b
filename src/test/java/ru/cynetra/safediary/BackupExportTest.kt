package ru.cynetra.safediary

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.room.Room
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.sync.DiarySynchronizer
import java.io.File
import java.util.zip.ZipFile

/** The host's documents provider behind the picked file:// documents: deletes one when the app asks. */
private class HostDocuments : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        File(extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!.path!!).delete()
        return null
    }
    /**
     * The other provider operations do nothing: no rows, no type and no changes.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * Each test picks its own file in tmp and waits on dialog text or visibility, because export and
 * backup finish asynchronously.
 */
@RunWith(RobolectricTestRunner::class)
class BackupExportTest {

    /**
     * Gives each test its own files, which are deleted after it.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter rather than a stored value, so the DAO always comes from the current
     * DiaryDatabase.instance, including the one restartDiary puts in place.
     */
    private val dao get() = DiaryDatabase.instance.diaryDao()
    private lateinit var activity: MainActivity

    /**
     * DiaryDatabase.instance and sync as a restart finds them: open, in this test's data folder, sync enabled
     * (backup and restore close the one and disable the other, and the app then ends).
     */
    private fun restartDiary() {
        DiarySynchronizer.isSyncDisabled = false
        // The old database is closed before a new one is opened on the same "diary_database" name.
        DiaryDatabase.instance.close()
        val lazy = DiaryDatabase::class.java.getDeclaredField("instance\$delegate").apply { isAccessible = true }.get(null)
        // Main-thread queries are allowed because the tests call the DAO directly on the test
        // thread. The same migrations are added so the database opens as the app's own would.
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy,
            Room.databaseBuilder(Application.instance, DiaryDatabase::class.java, "diary_database")
                .allowMainThreadQueries().addMigrations(*DiaryDatabase.migrations).build())
    }

    /**
     * Leaves the database open and sync enabled even when a test ends straight after a restore.
     */
    @After
    fun tearDown() = restartDiary()

    /** Two entries: the first with an image and a voice note. */
    @Before
    fun setUp() {
        restartDiary()
        freshApp()
        // Registered with Robolectric's content resolver so that the app's document calls on the
        // picked files reach HostDocuments.
        ShadowContentResolver.registerProviderInternal("", HostDocuments().apply { attachInfo(Application.instance, ProviderInfo().apply { authority = "" }) })
        val app = Application.instance
        val image = File(app.getImageFolder(), "photo.jpg")
        // A real 40×30 JPEG, so that export can decode it into a main image and a preview.
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The bytes run 0..255 and wrap when converted, so byte 300 is 44. The content only needs
        // to be non-empty and identifiable.
        val voice = File(app.getVoiceFolder(), "note.m4a").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        dao.saveEntryAndAttachmentsSync(
            DiaryEntry(null, "<b>First</b> day", 1_700_000_000_000, mutableListOf("trip"), image.path, 2).apply { fontId = 1 },
            listOf(DiaryAttachment.createImage(image.path, 0),
                DiaryAttachment(null, 0, voice.path, 0, 0, AttachmentType.VOICE, false, duration = 1000)))
        // This entry has no attachments, so the whole diary holds 2 attachments, which is the
        // count the export stats check.
        dao.add(DiaryEntry(null, "Second day", 1_700_100_000_000, mutableListOf(), "", 3))
        activity = launch().get()
        // The backup and export buttons live on the settings tab.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idle()
    }

    /**
     * The `!!` fails the test if the fragment has no dialog showing.
     */
    private fun dialog(tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    private fun click(tag: String, id: Int) {
        dialog(tag).findViewById<View>(id).performClick()
        idle()
    }

    private fun text(tag: String, id: Int) = dialog(tag).findViewById<TextView>(id).text.toString()

    /** Answers the document picker the dialog opened with [file]. */
    private fun pick(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    private fun backUp(file: File) {
        activity.findViewById<View>(R.id.backup).performClick()
        idle()
        click("BackupDialog", R.id.backupBtn)
        // peek leaves the request in place, so pick() can still answer it.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        pick(file)
        waitFor { text("BackupDialog", R.id.messageCompleted) == activity.getString(R.string.backup_completed) }
    }

    /**
     * Stops after the file is picked: the caller still has to tick the checkbox and press
     * startRestore.
     */
    private fun restore(file: File) {
        activity.findViewById<View>(R.id.backup).performClick()
        idle()
        click("BackupDialog", R.id.restoreBtn)
        pick(file)
    }

    @Test
    fun exportWritesTheSiteWithEntriesMediaAndFonts() {
        activity.findViewById<View>(R.id.export).performClick()
        idle()
        click("ExportDialog", R.id.start)
        val zip = tmp.newFile("site.zip")
        pick(zip)
        waitFor { dialog("ExportDialog").findViewById<View>(R.id.exportDone).visibility == View.VISIBLE }

        assertTrue(text("ExportDialog", R.id.exportStats).contains(activity.resources.getQuantityString(R.plurals.attachmentsCounter, 2, 2)))
        // Entry ids are not fixed, so the first entry is found by its HTML text.
        val id = dao.getAllEntryIds().first { dao.getDiaryEntry(it)!!.text.startsWith("<b>") }
        ZipFile(zip).use { site ->
            val names = site.entries().toList().map { it.name }
            // The site must carry the bootstrap css, the font file, and the entry's main image,
            // preview and voice note under entries/assets/<id>/.
            for (name in listOf("index.html", "assets/dist/css/bootstrap.min.css", "assets/fonts/marck_script.ttf",
                    "entries/assets/$id/mainImage.jpg", "entries/assets/$id/preview/photo.jpg", "entries/assets/$id/note.m4a"))
                assertTrue(name, name in names)
            val page = site.getInputStream(site.getEntry("entries/$id.html")).reader().readText()
            assertTrue(page.contains("<b>First</b> day") && page.contains("trip") && page.contains("note.m4a"))
            assertTrue(site.getInputStream(site.getEntry("assets/fonts/diary_fonts.css")).reader().readText().contains("Marck Script"))
        }
    }

    /** Decodes images as a device does: a voice file gives no bitmap. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun exportOfAnEntryWhoseMainImageIsGoneKeepsItsVoiceNote() {
        // The entry still names the deleted photo as its main image and attachment.
        File(Application.instance.getImageFolder(), "photo.jpg").delete()
        activity.findViewById<View>(R.id.export).performClick()
        idle()
        click("ExportDialog", R.id.start)
        val zip = tmp.newFile("site.zip")
        pick(zip)
        val done = { dialog("ExportDialog").findViewById<View>(R.id.exportDone).visibility == View.VISIBLE }
        // Waiting for either outcome keeps a failed export from stalling the wait; done() is then
        // asserted on its own.
        waitFor { done() || text("ExportDialog", R.id.start) == activity.getString(R.string.report_error) }

        assertTrue(done())
        val id = dao.getAllEntryIds().first { dao.getDiaryEntry(it)!!.text.startsWith("<b>") }
        ZipFile(zip).use { assertTrue(it.getEntry("entries/assets/$id/note.m4a") != null) }
    }

    @Test
    fun exportToAnUnwritablePlaceOffersToReportTheError() {
        activity.findViewById<View>(R.id.export).performClick()
        idle()
        click("ExportDialog", R.id.start)
        // The "missing" folder is never created, so the export cannot write the file.
        pick(File(tmp.root, "missing/site.zip"))
        waitFor { text("ExportDialog", R.id.start) == activity.getString(R.string.report_error) }

        assertEquals(activity.getString(R.string.export_error_space), text("ExportDialog", R.id.exportErrorMsg1))
        // Once the start button reads report_error, pressing it opens FeedbackDialog.
        click("ExportDialog", R.id.start)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("FeedbackDialog") is DialogFragment)
    }

    @Test
    fun exportWithNoEntriesSaysWhy() {
        // With no entries, the export stops before asking for a file, which is why no picker
        // request follows.
        dao.clearAll(true)
        activity.findViewById<View>(R.id.export).performClick()
        idle()
        click("ExportDialog", R.id.start)

        assertEquals(activity.getString(R.string.export_error_msg4), text("ExportDialog", R.id.exportErrorMsg2))
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun backupWritesTheDatabaseFirstThenEveryFile() {
        val zip = tmp.newFile("diary.backup")
        backUp(zip)

        ZipFile(zip).use { backup ->
            assertEquals(listOf("diary_database", "images/photo.jpg", "voice/note.m4a"), backup.entries().toList().map { it.name })
        }
    }

    @Test
    fun restoreBringsBackTheArchivedEntries() {
        val zip = tmp.newFile("diary.backup")
        backUp(zip)
        click("BackupDialog", R.id.close)
        // This entry is added after the backup, so a correct restore has to drop it.
        dao.add(DiaryEntry(null, "Third day", 1_700_200_000_000, mutableListOf(), "", 1))

        restore(zip)
        // Restore stays disabled until the confirmation checkbox is ticked.
        assertEquals(false, dialog("BackupDialog").findViewById<View>(R.id.startRestore).isEnabled)
        click("BackupDialog", R.id.checkBox)
        click("BackupDialog", R.id.startRestore)
        waitFor { text("BackupDialog", R.id.messageCompleted) == activity.getString(R.string.restore_completed) }

        // Restore leaves the database closed, so it is reopened before the DAO is read.
        restartDiary()
        val entries = dao.getAllEntryIds().map { dao.getWithAttachments(it) }
        assertEquals(setOf("<b>First</b> day", "Second day"), entries.map { it.diaryEntry.text }.toSet())
        val paths = entries.flatMap { it.attachments }.map { File(it.path) }
        assertEquals(2, paths.size)
        // Both restored attachments exist again inside the app's files folder.
        assertTrue(paths.all { it.exists() && it.path.startsWith(Application.instance.filesDir.path) })
    }

    @Test
    fun aTextFileGivenAsTheBackupIsRefused() {
        // A plain text file is not a zip, so restore reports cant_restore_data_bad_file.
        restore(tmp.newFile("notes.txt").apply { writeText("not a backup") })
        click("BackupDialog", R.id.checkBox)
        click("BackupDialog", R.id.startRestore)

        waitFor { text("BackupDialog", R.id.messageCompleted) == activity.getString(R.string.cant_restore_data_bad_file) }
        // After a failed restore, the close button is relabelled close_app.
        assertEquals(activity.getString(R.string.close_app), text("BackupDialog", R.id.close))
    }
}
