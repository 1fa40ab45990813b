/*
 * Robolectric UI tests of voice notes in the diary. They cover recording through the voice dialog,
 * attaching, deleting or cancelling a take, a refused microphone permission, and playback and
 * seeking in an entry's notes list, and they check the files on disk and the rows DiaryDao
 * returns. Each test starts from freshApp with the clock moved on and the media player shadow
 * reporting every source as a 3 s clip. Most tests drive the editor through the record helper,
 * which fills the model's file by hand and runs the main looper for two seconds between start and
 * stop. Attachments made in the editor are checked under entry id 0 before save and under the
 * saved entry's id after it.
 */
package ru.cynetra.safediary

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.masoudss.lib.WaveformSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.fragments.dialogs.NoPermissionsDialog
import ru.cynetra.safediary.fragments.dialogs.VoiceRecordModel
import ru.cynetra.safediary.fragments.views.CheckableView
import ru.cynetra.safediary.voice.VoiceNotesAdapter
import java.io.File
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceNotesTest {

    /**
     * Read through a getter on every use rather than stored, so it follows whatever
     * DiaryDatabase.instance holds at the time of the call.
     */
    private val dao get() = DiaryDatabase.instance.diaryDao()

    @Before
    fun setUp() {
        freshApp()
        // A device has been up for a while (the app drops taps within a second of the last one).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // The player shadow knows every file as a 3 s clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    @Test
    fun recordPlayBackAndAttachAVoiceNote() {
        val activity = openEditor()
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val dialog = record(activity)
        val file = model(activity).filePath!!
        val recordTime = dialog.findViewById<TextView>(R.id.recordTime)
        // The timer ran during the two seconds of looper time that record allowed, so it no longer
        // shows zero.
        assertNotEquals("00:00:00", recordTime.text.toString())

        // After record has stopped, the centre button plays the take, and the attach button is
        // shown while it plays; the second tap comes before attaching.
        dialog.findViewById<View>(R.id.centerImage).performClick()
        assertTrue(dialog.findViewById<View>(R.id.attachVoice).isShown)
        dialog.findViewById<View>(R.id.centerImage).performClick()
        dialog.findViewById<View>(R.id.attachVoice).performClick()
        idle()
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.voiceNotes).adapter!!.itemCount)
        // Before save the note is a draft attachment, kept under entry id 0.
        assertTrue(dao.getAttachments(0).single().draft)

        save(activity)
        // Saving gives the entry its own id, so the one id other than the draft's 0 is the saved
        // entry. The note was moved there, still pointing at the file where it was recorded.
        val voice = dao.getAttachments(dao.getAllEntryIds().single { it != 0L }).single()
        assertEquals(AttachmentType.VOICE, voice.type)
        assertEquals(file.absolutePath, voice.path)
        // The stored 3000 is the player shadow's clip length, not the two seconds of recording
        // time.
        assertEquals(3000, voice.duration)
        assertTrue(file.exists())
    }

    @Test
    fun deleteOrCancelARecordingRemovesItsFile() {
        val activity = openEditor()
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val dialog = record(activity)
        val deleted = model(activity).filePath!!
        dialog.findViewById<View>(R.id.deleteVoice).performClick()
        assertFalse(deleted.exists())

        // Recording starts again. The file the model names now is given 10 bytes by hand, so that
        // its removal on cancel can be seen.
        dialog.findViewById<View>(R.id.centerImage).performClick()
        val cancelled = model(activity).filePath!!
        cancelled.writeBytes(ByteArray(10))
        dialog.findViewById<View>(R.id.cancel).performClick()  // "stop"
        // Only this second tap, after the stop, closes the dialog; it also removes the file and
        // leaves no draft attachment.
        dialog.findViewById<View>(R.id.cancel).performClick()
        idle()
        assertFalse(cancelled.exists())
        assertFalse(dialog.isShowing)
        assertTrue(dao.getAttachments(0).isEmpty())
    }

    @Test
    fun anEmptyRecordingShowsTheErrorAndAttachesNothing() {
        val activity = openEditor()
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.findViewById<View>(R.id.attach).performClick()
        idle()
        tapInPopup(activity.getString(R.string.attach_voice))
        val dialog = dialog(activity)
        // Stopped at once: no level was read.
        dialog.findViewById<View>(R.id.centerImage).performClick()
        dialog.findViewById<View>(R.id.centerImage).performClick()
        // Unlike in record, nothing was written to the model's file here, so attaching ends with
        // the generic error toast and the dialog stays open for another try.
        dialog.findViewById<View>(R.id.attachVoice).performClick()
        idle()
        assertEquals(activity.getString(R.string.wtf_error), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertTrue(dao.getAttachments(0).isEmpty())

        // Nor can the player open the file the recorder never wrote: Play says so too.
        ShadowMediaPlayer.addException(DataSource.toDataSource(model(activity).filePath!!.absolutePath), IOException())
        dialog.findViewById<View>(R.id.centerImage).performClick()
        // Two toasts in all: the failed attach and the failed play.
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aRefusedMicShowsNoPermissionsDialog() {
        val activity = openEditor()
        activity.findViewById<View>(R.id.attach).performClick()
        idle()
        tapInPopup(activity.getString(R.string.attach_voice))
        // No permission was granted in this test, so choosing voice asks for RECORD_AUDIO instead
        // of opening the record dialog.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        // The test answers the request itself, as denied, using the request code the activity
        // asked with.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(NoPermissionsDialog::class.simpleName))
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("VoiceRecordDialog"))
    }

    @Test
    fun playPauseAndSeekInAnEntryAndAnotherNoteStopsTheFirst() {
        val id = dao.add(DiaryEntry().apply { text = "Two notes" })
        dao.add(listOf("a", "b").map {
            // The test writes no file at these paths; playback rests on the clip info that setUp
            // gives the player shadow for every source.
            DiaryAttachment(null, id, "/voice/$it.mp4", 0, 0, AttachmentType.VOICE, false, intArrayOf(1, 5, 3), 3000)
        })
        val activity = launch().get()
        val list = openEntry(activity)
        val adapter = list.adapter as VoiceNotesAdapter
        fun item(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        val first = item(0).findViewById<CheckableView>(R.id.playPause)
        val wave = item(0).findViewById<WaveformSeekBar>(R.id.waveformSeekBar)

        first.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(first.isChecked)
        val progress = wave.progress
        // One second of the 3 s clip is about 33 % of the way. The 30..90 range leaves room for
        // when the progress updates run.
        assertTrue(progress in 30..90)
        first.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertFalse(first.isChecked)
        // While paused, another second of looper time leaves the bar where it was.
        assertEquals(progress, wave.progress)

        // Seeking to 80 % while playing moves the player there.
        first.performClick()
        // A touch at 80 % of the bar's inner width, between its paddings. With 10 px of left
        // padding and 100 px of content, it lands at 90 px.
        val x = wave.paddingLeft + (wave.width - wave.paddingLeft - wave.paddingRight) * 0.8f
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5f, 0))
        idle()
        // 80 % of the 3000 ms clip is 2400 ms.
        assertEquals(2400, adapter.voicePlayer.getProgress())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // 200 ms after the seek, the bar shows at least 80 %, so playback went on from the new
        // point.
        assertTrue(wave.progress >= 80)

        item(1).findViewById<View>(R.id.playPause).performClick()
        idle()
        assertFalse(first.isChecked)
        // Starting the second note unchecks the first, and the adapter's playingIndex moves to the
        // second row.
        assertEquals(1, adapter.playingIndex)
    }

    @Test
    fun afterDeletingAPlayedNoteTheNextPlaysOnAndSeeks() {
        val id = dao.add(DiaryEntry().apply { text = "Two notes" })
        // The first note's stored length came from the recording timer, 0.1 s short of the file's.
        dao.add(listOf("a" to 2900, "b" to 3000).map { (name, length) ->
            DiaryAttachment(null, id, "/voice/$name.mp4", 0, 0, AttachmentType.VOICE, false, intArrayOf(1, 5, 3), length)
        })
        val activity = launch().get()
        openEntry(activity)
        // The notes are deleted through the editor's list, so the entry is switched to editing
        // first.
        shadowOf(activity).clickMenuItem(R.id.menu_edit)
        idle()
        val list = activity.supportFragmentManager.findFragmentByTag("EntryEditFragment")!!.requireView()
            .findViewById<RecyclerView>(R.id.voiceNotes)
        fun item(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        item(0).findViewById<View>(R.id.playPause).performClick()
        // 3500 ms is longer than either note, so the first note has played to its end before it is
        // deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        item(0).findViewById<View>(R.id.deleteVoice).performClick()
        idle()

        // After the delete, position 0 holds note b. It plays and seeks by its own 3000 ms: 80 %
        // gives 2400. Using the deleted note's 2900 would give 2320.
        val play = item(0).findViewById<CheckableView>(R.id.playPause)
        play.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(play.isChecked)
        val wave = item(0).findViewById<WaveformSeekBar>(R.id.waveformSeekBar)
        val x = wave.paddingLeft + (wave.width - wave.paddingLeft - wave.paddingRight) * 0.8f
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5f, 0))
        idle()
        assertEquals(2400, (list.adapter as VoiceNotesAdapter).voicePlayer.getProgress())
    }

    @Test
    fun deletedNotesLeaveTheEditorNewAtOnceSavedOnSave() {
        // A real file in the app's voice folder, so it can be checked whether save removes it.
        val saved = File(Application.instance.getVoiceFolder(), "saved.mp4").apply { writeBytes(ByteArray(10)) }
        val id = dao.add(DiaryEntry().apply { text = "A note" })
        dao.add(listOf(DiaryAttachment(null, id, saved.path, 0, 0, AttachmentType.VOICE, false, intArrayOf(1), 3000)))
        val activity = launch().get()
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openEntry(activity)
        shadowOf(activity).clickMenuItem(R.id.menu_edit)
        idle()
        val dialog = record(activity)
        val recorded = model(activity).filePath!!
        dialog.findViewById<View>(R.id.attachVoice).performClick()
        idle()
        // The entry's own list stays under the editor.
        val list = activity.supportFragmentManager.findFragmentByTag("EntryEditFragment")!!.requireView()
            .findViewById<RecyclerView>(R.id.voiceNotes)
        // Two rows: the saved note and the new recording.
        assertEquals(2, list.adapter!!.itemCount)

        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.deleteVoice).performClick()
        // The new take was never saved, so deleting it removes its file at once.
        assertFalse(recorded.exists())
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.deleteVoice).performClick()
        idle()
        assertEquals(0, list.adapter!!.itemCount)
        // The saved note leaves the list, but its file remains until the entry is saved.
        assertTrue(saved.exists())

        save(activity)
        // Saving the entry then removes the file and the attachment row.
        assertFalse(saved.exists())
        assertTrue(dao.getAttachments(id).isEmpty())
    }

    /** From the editor: attach menu, "voice", record for 2 s (the test writes what the mic would). */
    private fun record(activity: MainActivity): android.app.Dialog {
        activity.findViewById<View>(R.id.attach).performClick()
        idle()
        tapInPopup(activity.getString(R.string.attach_voice))
        val dialog = dialog(activity)
        dialog.findViewById<View>(R.id.centerImage).performClick()
        // The recorder shadow writes nothing.
        model(activity).filePath!!.writeBytes(ByteArray(4096) { (it % 100).toByte() })
        // Two seconds of main-looper time let the recording timer advance before the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        dialog.findViewById<View>(R.id.centerImage).performClick()
        idle()
        return dialog
    }

    /**
     * Finds the record dialog fragment by its tag and returns its Dialog; the !! fails the test if
     * the dialog is not there.
     */
    private fun dialog(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentByTag("VoiceRecordDialog") as DialogFragment).dialog!!

    /**
     * ViewModelProvider on the dialog fragment returns the model already held in that fragment's
     * store, so filePath is the one the dialog records to.
     */
    private fun model(activity: MainActivity) =
        ViewModelProvider(activity.supportFragmentManager.findFragmentByTag("VoiceRecordDialog")!!)[VoiceRecordModel::class.java]

    /** Taps the first entry of the home list; the entry's voice notes list is returned. */
    private fun openEntry(activity: MainActivity): RecyclerView {
        val posts = activity.findViewById<RecyclerView>(R.id.posts)
        // The home list may not have bound its first row yet, so the tap waits until it has.
        waitFor { posts.findViewHolderForAdapterPosition(0) != null }
        posts.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The voice notes list is found through the activity after the entry opens, and the test
        // waits until its first row is bound before views are read from it.
        waitFor { activity.findViewById<RecyclerView>(R.id.voiceNotes)?.findViewHolderForAdapterPosition(0) != null }
        return activity.findViewById(R.id.voiceNotes)
    }

    private fun save(activity: MainActivity) {
        activity.findViewById<TextView>(R.id.editor).text = "Voice"
        shadowOf(activity).clickMenuItem(R.id.menu_save)
        idle()
    }
}
