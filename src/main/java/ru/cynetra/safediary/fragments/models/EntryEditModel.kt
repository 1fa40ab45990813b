/*
 * Holds the state of one diary entry while it is edited. loadDiaryEntry copies the stored entry,
 * its locations and its attachments into a working copy kept under draft ID 0, and sorts the
 * attachments into three lists by type. saveCurrentEntry then writes that copy either back to
 * draft ID 0 or as the final entry, and reconciles the attachment rows and files. cancelEditing
 * throws the draft away. loadDiaryEntry must run before saving, because entry is lateinit, and the
 * photo and video capture targets are mirrored into SavedStateHandle so they survive process
 * recreation.
 */
package ru.cynetra.safediary.fragments.models

import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.CameraPosition
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.BackgroundAdapter
import ru.cynetra.safediary.getNonExistedFileName
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.db.DiaryLocation
import ru.cynetra.safediary.db.EntryToBeDeleted
import ru.cynetra.safediary.db.Tag
import ru.cynetra.safediary.fragments.MapMode
import ru.cynetra.safediary.log
import ru.cynetra.safediary.voice.VoiceNotesAdapter

class EntryEditModel(private val state: SavedStateHandle) : ViewModel() {
    lateinit var entry: DiaryEntry
    var entryChanged = false
    val backgroundAdapter = BackgroundAdapter()
    private val dao = DiaryDatabase.instance.diaryDao()
    val draftId = dao.getDraft()
    /**
     * mediaFiles, voiceNotes and rawFiles are filled by loadDiaryEntry by attachment type, and
     * saveCurrentEntry writes all three under one owner id.
     */
    val mediaFiles = mutableListOf<DiaryAttachment>()
    val voiceNotes = mutableListOf<DiaryAttachment>()
    var voiceNotesAdapter: VoiceNotesAdapter? = null
    val rawFiles = mutableListOf<DiaryAttachment>()
    var draftLoaded = false
    /**
     * Stays -1 unless loadDiaryEntry opens a non-draft entry, and saveCurrentEntry treats 0 as a
     * new record.
     */
    var entryId: Long = -1
    var showAttachmentsTips = true
    /**
     * Set to false by cancelEditing and by a final (non-draft) save.
     */
    var saveOnExit = true
    val tags: List<Tag>
        get() = dao.getTags()
    val tagsLive = dao.getTagsLive()
    /**
     * Paths of files that a final save found no longer referenced, deleted at the end of that
     * save.
     */
    val filesTobeRemoved = mutableListOf<String>()

    /**
     * The setter writes the value into SavedStateHandle, and null removes the key, so the file a
     * camera capture is writing to can be restored by the init block.
     */
    var photoFile: File? = null
        set(value) {
            if (value == null) {
                state.remove<File>(PHOTO_FILE_KEY)
            } else {
                state.set(PHOTO_FILE_KEY, value)
            }
            field = value
        }

    var videoFile: File? = null
        set(value) {
            if (value == null) {
                state.remove<File>(VIDEO_FILE_KEY)
            } else {
                state.set(VIDEO_FILE_KEY, value)
            }
            field = value
        }

    var isBackgroundSelectorVisible = false

    /**
     * These must stay above the init block, because property initializers and init run in
     * declaration order; declared below it, they would still be null when init reads them.
     */
    private val PHOTO_FILE_KEY = "photo_file_key"
    private val VIDEO_FILE_KEY = "video_file_key"

    /**
     * Restores through the setters, which store the same value back into the state.
     */
    init {
        if (state.contains(PHOTO_FILE_KEY)) {
            photoFile = state.get<File>(PHOTO_FILE_KEY)
            log.d("\"photoFile\" has been restored from SavedStateHandle", true)
        }
        if (state.contains(VIDEO_FILE_KEY)) {
            videoFile = state.get<File>(VIDEO_FILE_KEY)
            log.d("\"videoFile\" has been restored from SavedStateHandle", true)
        }
    }

    var mapMode = MapMode.MAP_DEFAULT
    var cameraPosition: CameraPosition? = null
    var draftMessageShown = false
    /**
     * Set only when a non-zero entryId is not found, and entry then stays uninitialized.
     */
    var notLoadedFlag = false // means that entity was not found in database

    /**
     * Deletes the files of owner-0 attachments flagged draft, which are files added while editing,
     * then removes all owner-0 attachment rows and the draft entry; files of non-draft attachments
     * belong to the original entry and are kept.
     */
    fun cancelEditing() {
        if (!isEntryInitialized()) {
            log.w("Entry is not initialized (Multiple EntryEditFragment?)", true)
            return
        }

        // draft is being deleted
        val attachments = dao.getAttachments(0)
        for (attachment in attachments) {
            if (attachment.draft) {
                val attachmentsFile = File(attachment.path)
                log.w("Draft attachment ${attachment.path} deleted (${attachmentsFile.delete()}) by cleanup")
            }
        }
        dao.removeAttachments(0)

        // if originalId == 0 it was an initial entity that shouldn't be removed just deleted with removeFiles flag set true
        // otherwise it was copy of an existing entry and only draft will be removed
        val removeFiles = entry.originalId == 0L
        log.e("Remove draft $entryId removeFiles: $removeFiles")
        dao.removeEntryWithAttachments(0, removeFiles, false)
        // Stops a save on exit from writing the draft back.
        saveOnExit = false
    }

    /**
     * Builds a timestamped name such as DiaryPhoto_<yyyyMMdd>_<HHmmss>.jpg; Locale.US keeps the
     * digits ASCII whatever the device locale is. It returns null and leaves photoFile/videoFile
     * unchanged when createNewFile fails.
     */
    fun createMediaFileUri(isVideo: Boolean): Uri? {
        val format = "yyyyMMdd_HHmmss"
        val timeStamp = SimpleDateFormat(format, Locale.US).format(Date())
        val fileName = if (isVideo) {
            "DiaryVideo" + "_" + timeStamp + ".mp4"
        } else {
            "DiaryPhoto" + "_" + timeStamp + ".jpg"
        }
        val mediaFile = getNonExistedFileName(Application.instance.getImageFolder(), fileName)
        if (mediaFile.createNewFile()) {
            log.d("File " + mediaFile + " has been created")

            if (isVideo) {
                videoFile = mediaFile
            } else {
                photoFile = mediaFile
            }

            // The authority is the package name plus ".fileprovider", which must match the
            // provider the app declares.
            return FileProvider.getUriForFile(Application.instance, Application.instance.getPackageName() + ".fileprovider", mediaFile)
        }

        return null
    }

    fun isEntryInitialized(): Boolean {
        return ::entry.isInitialized
    }

    /**
     * Runs at most once per ViewModel. With entryId 0 and a stored draft, the draft is resumed;
     * with entryId 0 and no draft, a fresh DiaryEntry is made; with any other missing id,
     * notLoadedFlag is set and entry stays uninitialized.
     */
    fun loadDiaryEntry(entryId: Long) {
        if (::entry.isInitialized) return

        val withAttachments = dao.getWithAttachments(entryId)
        if (withAttachments == null) {
            if (entryId == 0L) {
                entry = DiaryEntry()
            } else {
                notLoadedFlag = true
            }
            return
        }

        entry = withAttachments.diaryEntry

        if (entryId == 0L) {
            entryChanged = true
            draftLoaded = true
            Application.logEvent("diary_draft_loaded")
            // A resumed draft of a brand-new entry has no original, so its id is cleared.
            if (entry.originalId == 0L) {
                entry.id = null
            }
        }

        // Locations are re-owned by the draft and their ids cleared. The camera location is lifted
        // into cameraPosition and mapMode instead of the list, and saveCurrentEntry rebuilds it.
        for (location in withAttachments.locations) {
            location.ownerId = 0
            location.id = null
            if (location.camera) {
                cameraPosition = location.getCameraPosition()
                mapMode = location.mapMode
            } else {
                entry.locations.add(location)
            }
        }

        // the copy being edited is stored under the draft ID, the original ID is kept
        if (!draftLoaded) {
            // For example, opening entry 42 gives originalId 42 and id 0, so edits go to the draft
            // row and a final save writes back to 42.
            entry.originalId = entry.id!!
            entry.id = 0L
        }

        mediaFiles.clear()
        voiceNotes.clear()
        rawFiles.clear()
        // Clearing ids and setting owner 0 makes dao.add insert these as fresh rows under the
        // draft.
        for (attachment in withAttachments.attachments) {
            attachment.ownerId = 0
            attachment.id = null
            when (attachment.type) {
                AttachmentType.VIDEO, AttachmentType.IMAGE -> mediaFiles.add(attachment)
                AttachmentType.VOICE -> voiceNotes.add(attachment)
                AttachmentType.FILE -> rawFiles.add(attachment)
            }
        }

        // On opening a saved entry, files left by an earlier draft session are deleted before the
        // copy and its attachments are saved under draft ID 0.
        if (!draftLoaded) {
            val draftAttachments = dao.getAttachments(0)
            if (draftAttachments.isNotEmpty()) {
                log.w("There are draft entry attachments, let's remove it", true)
            }

            for (attachment in draftAttachments) {
                if (attachment.draft) {
                    log.d("Removing draft file: ${attachment.path} fileId: ${attachment.fileId} isRemoved: ${File(attachment.path).delete()}")
                }
            }
            dao.saveEntryAndAttachments(entry, withAttachments.attachments)

            this.entryId = entryId
        }
        backgroundAdapter.selectBackground(entry.background)
        backgroundAdapter.notifyDataSetChanged()
    }

    override fun onCleared() {
        voiceNotesAdapter?.stop()
    }

    /**
     * Runs in one transaction. A draft save writes to ID 0 with syncNeeded false and keeps
     * attachment draft flags. A final save clears the flags, reconciles old attachments and
     * removes the draft.
     */
    fun saveCurrentEntry(saveDraft: Boolean = false) {
        DiaryDatabase.instance.runInTransaction {
            if (!saveDraft) {
                saveOnExit = false
            }
            entry.syncNeeded = !saveDraft
            if (saveDraft) {
                entry.id = 0L // save to draft ID
            } else {
                // A new record is inserted when there is no id, when the editor was opened with ID
                // 0, or when the draft has no original. Otherwise the copy goes back to its
                // original ID and originalId is reset.
                if (entry.id == null || entryId == 0L || entry.originalId == 0L) {
                    entry.id = null // add new record
                    Application.logEvent("diary_new_entry", bundleOf(
                            "has_voice" to (voiceNotes.size > 0),
                            "has_media" to (mediaFiles.size > 0),
                            "has_rawfiles" to (rawFiles.size > 0),
                            "has_locations" to (cameraPosition != null)
                            ))
                } else {
                    entry.id = entry.originalId // save to original ID
                    entry.originalId = 0
                }
            }
            if (entry.background != null && !saveDraft) {
                Application.logEvent("diary_background", bundleOf("background_id" to entry.background!!))
            }
            // The camera view is stored as a synthetic location "[cam]" with camera set. It
            // replaces any camera location already in the list and is taken back out after
            // dao.add, so entry.locations holds only real places.
            var lastLocation: DiaryLocation? = null
            cameraPosition?.let {
                lastLocation = DiaryLocation(
                        null,
                        0L,
                        "[cam]",
                        mapMode,
                        it.target.latitude,
                        it.target.longitude,
                        it.zoom,
                        it.tilt,
                        it.bearing)
                lastLocation!!.camera = true
            }
            lastLocation?.let {
                val idx = entry.locations.indexOfFirst { location -> location.camera }
                if (idx != -1) {
                    entry.locations.removeAt(idx)
                }
                entry.locations.add(it)
            }
            // The returned value becomes the owner id of every attachment in the three lists.
            val ownerId = dao.add(entry)
            lastLocation?.let {
                entry.locations.remove(it) // it was a fake element "camera", so we remove it after saving
            }
            for (attachment in mediaFiles) {
                attachment.ownerId = ownerId
                if (!saveDraft) {
                    attachment.draft = false
                }
            }
            for (attachment in voiceNotes) {
                attachment.ownerId = ownerId
                if (!saveDraft) {
                    attachment.draft = false
                }
            }
            for (attachment in rawFiles) {
                attachment.ownerId = ownerId
                if (!saveDraft) {
                    attachment.draft = false
                }
            }

            // For each attachment stored under ownerId before this save, its row is kept if any
            // current attachment shares its non-null fileId, and its file is kept if any shares
            // its path. For example, an old attachment with fileId f1 and path /a that was removed
            // from the lists queues EntryToBeDeleted for f1 and marks /a for deletion.
            if (!saveDraft) {
                val existingAttachments = dao.getAttachments(ownerId)
                for (existingAttachment in existingAttachments) {
                    var removeFileEntry = true
                    var removeDbEntry = true
                    for (attachment in mediaFiles) {
                        if (existingAttachment.fileId != null && attachment.fileId == existingAttachment.fileId) {
                            removeDbEntry = false
                        }
                        if (existingAttachment.path == attachment.path) {
                            removeFileEntry = false
                        }
                    }
                    for (attachment in voiceNotes) {
                        if (existingAttachment.fileId != null && attachment.fileId == existingAttachment.fileId) {
                            removeDbEntry = false
                        }
                        if (existingAttachment.path == attachment.path) {
                            removeFileEntry = false
                        }
                    }
                    for (attachment in rawFiles) {
                        if (existingAttachment.fileId != null && attachment.fileId == existingAttachment.fileId) {
                            removeDbEntry = false
                        }
                        if (existingAttachment.path == attachment.path) {
                            removeFileEntry = false
                        }
                    }
                    if (removeDbEntry && existingAttachment.fileId != null) {
                        dao.add(EntryToBeDeleted(existingAttachment.fileId!!, emptyList()))
                    }
                    if (removeFileEntry) {
                        filesTobeRemoved.add(existingAttachment.path)
                    }
                }
            }
            // Old rows are all replaced by the current lists, which insert anew since loaded
            // attachments had their ids cleared.
            dao.removeAttachments(ownerId)

            dao.add(mediaFiles)
            dao.add(voiceNotes)
            dao.add(rawFiles)

            // remove draft
            if (!saveDraft) {
                // even if there was no draft doesn't matter
                dao.removeEntryWithAttachments(0, false, false)
            }

            // Files are deleted only after the database changes in this transaction; a failed
            // delete is logged and does not stop the save.
            if (!saveDraft) {
                for (filePath in filesTobeRemoved) {
                    if (!File(filePath).delete()) {
                        log.e("Can't delete file $filePath EntyId: $ownerId", true)
                    } else {
                        log.v("File was removed $filePath EntryId: $ownerId")
                    }
                }
            }
            if (saveDraft) {
                log.d("Draft entry has been saved", true, "EntryEditModel")
            } else {
                log.d("Entry $ownerId has been ${if (entry.id == null) "added" else "updated"}", true, "EntryEditModel")
            }
        }
    }
}
