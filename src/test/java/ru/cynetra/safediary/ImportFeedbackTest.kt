/*
 * Tests the ways data enters and leaves the app: another app sharing into ImportActivity, feedback
 * sent to a local server after a failed export, the push-token service and the purchase flow.
 * SharedFiles serves the sharing app's files under the authority shared.files, and cacheUri writes
 * such a file and returns its URI. LocalServer is started before each test and stopped after it;
 * feedback sent to it is read back from its folder. share() builds ImportActivity from an intent
 * and returns only once that activity is finishing.
 */
package ru.cynetra.safediary

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import java.io.File
import java.util.zip.ZipFile

/** The sharing app's files, as its provider hands them out: content://shared.files/NAME is NAME in the cache folder. */
private class SharedFiles : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.path!!)
    override fun onCreate() = true
    /**
     * Whatever projection is asked for, the answer is one row with the file's display name and its
     * size in bytes.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    /**
     * Opens the file in the mode the caller asks for. If the file's folder does not exist, opening
     * for writing fails, and the export test relies on that failure.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * There is no MIME type, and the write operations do nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ImportFeedbackTest {
    private val app get() = Application.instance
    private val dao get() = DiaryDatabase.instance.diaryDao()

    @Before
    fun setUp() {
        freshApp()
        LocalServer.start()
        // Registers SharedFiles under shared.files for this test, so the content URIs built by
        // cacheUri resolve.
        Robolectric.setupContentProvider(SharedFiles::class.java, "shared.files")
    }

    @After
    fun tearDown() = LocalServer.stop()

    /** Another app's share, as Android hands it to ImportActivity; returns the activity once it has finished. */
    private fun share(intent: Intent): ImportActivity {
        // The intent is pointed at ImportActivity explicitly, and setup() takes the activity
        // through creation and resume in one step.
        val activity = Robolectric.buildActivity(ImportActivity::class.java, intent.setClass(app, ImportActivity::class.java)).setup().get()
        // An import ends by finishing the activity, so a finishing state marks the moment results
        // can be checked.
        waitFor { activity.isFinishing }
        // Earlier tests' activities stay alive and observe the diary: let Room's updates reach them before this test ends.
        repeat(10) { Thread.sleep(20); idle() }
        return activity
    }

    private fun cacheUri(name: String, write: (File) -> Unit): Uri {
        // write is given the target file in the cache folder and fills it; the returned URI names
        // that file for SharedFiles.
        write(File(app.cacheDir, name))
        return Uri.parse("content://shared.files/$name")
    }

    private fun settings(): MainActivity = launch().get().apply {
        // Picking the settings tab of the bottom bar opens the settings screen.
        findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_settings
        idle()
    }

    @Test
    fun sharedTextImageAndAudioBecomeOneEntry() {
        // An 8×6 PNG is written, so the import receives an image it can decode.
        val image = cacheUri("photo.png") { f -> f.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // 500 bytes; the copied file's length is checked against this below.
        val audio = cacheUri("talk.m4a") { it.writeBytes(ByteArray(500) { i -> i.toByte() }) }
        // The shadow retriever reports audio for the shared URI, and the stored attachment is
        // later expected to be of type VOICE.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, audio), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        // What the retriever reads from the copied file on a device.
        ShadowMediaMetadataRetriever.addMetadata(File(app.getVoiceFolder(), "talk.m4a").path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        // Text plus two streams, given both as EXTRA_STREAM and as clip data items.
        share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putExtra(Intent.EXTRA_TEXT, "Look\nhere")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(image, audio))
            .apply { clipData = ClipData.newRawUri("", image).apply { addItem(ClipData.Item(audio)) } })

        assertEquals(app.getString(R.string.done_message), ShadowToast.getTextOfLatestToast())
        val entry = dao.getWithAttachments(dao.getAllEntryIds().single())
        // The newline in the shared text is stored as <br>.
        assertEquals("Look<br>here", entry.diaryEntry!!.text)
        val files = entry.attachments.associate { it.type to File(it.path) }
        // The copies land in the images and voice folders under filesDir, keeping their shared
        // names.
        assertEquals(File(app.filesDir, "images/photo.png"), files[AttachmentType.IMAGE])
        assertEquals(File(app.filesDir, "voice/talk.m4a"), files[AttachmentType.VOICE])
        assertEquals(500L, files[AttachmentType.VOICE]!!.length())
    }

    @Test
    fun anEmptyShareSaysSoAndAddsNothing() {
        // A share with neither text nor streams.
        share(Intent(Intent.ACTION_SEND).setType("text/plain"))

        assertEquals(app.getString(R.string.wtf_error), ShadowToast.getTextOfLatestToast())
        assertEquals(0, dao._getEntriesCount())
    }

    /** A failed export's "report" button: the feedback dialog it opens, over the settings screen. */
    private fun feedbackAfterFailedExport(): Pair<MainActivity, Dialog> {
        // One stored entry gives the export something to write.
        dao.add(DiaryEntry(null, "A day", 1_700_000_000_000, mutableListOf(), "", 2))
        val activity = settings()
        activity.findViewById<View>(R.id.export).performClick()
        idle()
        fun dialog(tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
        dialog("ExportDialog").findViewById<View>(R.id.start).performClick()
        // The export asks for a document to write to; the picker's result is then supplied by
        // hand.
        val request = shadowOf(activity).nextStartedActivityForResult
        // A document the picker handed out that cannot be written.
        val unwritable = cacheUri("missing/site.zip") {}
        // The returned URI points into a folder that does not exist, so writing the export fails.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(unwritable))
        // After the failure, the start button is relabelled as a report button; tapping it again
        // opens the feedback dialog.
        waitFor { dialog("ExportDialog").findViewById<TextView>(R.id.start).text == activity.getString(R.string.report_error) }
        dialog("ExportDialog").findViewById<View>(R.id.start).performClick()
        idle()
        return activity to dialog("FeedbackDialog")
    }

    /**
     * Each piece of feedback is kept in its own folder under feedback, and the most recently
     * modified folder is the latest.
     */
    private fun lastFeedback() = File(LocalServer.dir, "feedback").listFiles()!!.maxBy { it.lastModified() }

    @Test
    fun feedbackFromAFailedExportReachesTheServerWithTheLogs() {
        val (activity, feedback) = feedbackAfterFailedExport()
        val (email, text) = feedback.findViewById<EditText>(R.id.email) to feedback.findViewById<EditText>(R.id.text)
        // An address with no top-level domain is rejected before the text is checked.
        email.setText("me@example")
        feedback.findViewById<View>(R.id.send).performClick()
        assertEquals(activity.getString(R.string.invalid_email), email.error)
        email.setText("me@example.com")
        feedback.findViewById<View>(R.id.send).performClick()
        // Once the address is valid, the empty text is the next field to get an error.
        assertEquals(activity.getString(R.string.no_text_message), text.error)
        text.setText("Export fails")
        // Tapping the label ticks the logs box, so the logs are attached.
        feedback.findViewById<View>(R.id.addLogsText).performClick()
        feedback.findViewById<View>(R.id.send).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.thanks_for_feedback) }

        // Sending closes the dialog.
        assertNull(activity.supportFragmentManager.findFragmentByTag("FeedbackDialog"))
        val kept = lastFeedback()
        assertTrue(File(kept, "message.txt").readText().run { startsWith("From: me@example.com") && contains("Export fails") })
        // The zipped log contains the export failure logged earlier.
        ZipFile(File(kept, "logs.zip")).use { assertTrue(it.getInputStream(it.getEntry("log.txt")).reader().readText().contains("Can't export")) }
    }

    @Test
    fun feedbackWithTheLogsBoxUntickedIsSentWithoutLogs() {
        val (activity, feedback) = feedbackAfterFailedExport()
        // The logs box starts unticked.
        assertFalse(feedback.findViewById<CheckBox>(R.id.addLogs).isChecked)
        feedback.findViewById<EditText>(R.id.text).setText("Export fails")
        feedback.findViewById<View>(R.id.send).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.thanks_for_feedback) }

        val kept = lastFeedback()
        assertTrue(File(kept, "message.txt").readText().contains("Export fails"))
        // Only the message is kept; there is no logs archive.
        assertEquals(listOf("message.txt"), kept.list()!!.toList())
    }

    @Test
    fun aNewPushTokenIsLogged() {
        // The service must be declared for the messaging event action within the app's own
        // package.
        val found = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(MyFirebaseMessagingService::class.java.name, found.single().serviceInfo.name)

        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        // onNewToken writes the new token to the log.
        assertTrue(ShadowLog.getLogs().any { it.msg == "New token received: token-1" })
    }

    @Test
    fun buyingPremiumEndsUnpaidAndAdsStay() {
        val activity = settings()
        // The premium mark is hidden before any purchase.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.premium).visibility)
        activity.findViewById<View>(R.id.disableAds).performClick()
        // The billing flow runs until an update on purchases is logged.
        waitFor { ShadowLog.getLogsForTag("[Billing]").any { it.msg.startsWith("onPurchasesUpdated") } }

        assertTrue(ShadowLog.getLogsForTag("[Billing]").any { it.msg == "Billing flow started successfully" })
        // No purchase went through, so ads stay enabled and no toast is shown.
        assertTrue(Settings.advEnabled)
        assertEquals(null, ShadowToast.getLatestToast())
    }
}
