/*
 * Turns a share intent into one new diary entry, doing the work on a background thread.
 * startImport collects the intent's EXTRA_TEXT and the text and URI of each ClipData item.
 * getAttachmentType classifies each URI, and copyFile copies images, videos and voice clips into
 * app folders, using getFileInfo for the size and a stripped file name. The entry and its
 * attachments are then inserted in one database transaction. importState is set directly on the
 * calling thread and through postValue from the worker; cancel interrupts the worker, and the copy
 * loop and the item loop both check that flag so that copied files can be deleted.
 */
package ru.cynetra.safediary

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry

class ImportModel : ViewModel() {
    /**
     * Moves from NOT_STARTED to RUNNING, then to DONE, ERROR or CANCELED. startImport uses
     * setValue, so it has to be called on the main thread, while the worker uses postValue.
     */
    val importState = MutableLiveData<ImportState>()
    /**
     * The worker started by startImport, kept so that cancel can interrupt it. It is replaced only
     * when a new import starts while the state is not RUNNING.
     */
    var thread: Thread? = null
    val tag = "[import]"

    init {
        importState.value = ImportState.NOT_STARTED
    }

    private fun getFileInfo(context: Context, uri: Uri): Pair<Long, String> {
        var fileSize = 0L
        var fileName = ""
        if ("file" == uri.scheme) {
            val file = File(uri.path)
            fileSize = file.length()
            fileName = file.name
        } else {
            val c = context.contentResolver.query(uri, null, null, null, null)
            if (c?.moveToNext() == true) {
                fileSize = c.getLong(c.getColumnIndex(OpenableColumns.SIZE))
                fileName = baseName(c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
                c.close()
            } else {
                c?.close()
                throw IOException("Can't obtain file info $uri")
            }
        }
        return Pair(fileSize, fileName)
    }

    /**
     * Keeps only the last segment after '/' or '\\', so only a bare name reaches
     * getNonExistedFileName. For example "../x\\pic.jpg" becomes "pic.jpg". A bare "." becomes "_"
     * and ".." becomes "__".
     */
    private fun baseName(displayName: String): String {
        val name = displayName.substringAfterLast('/').substringAfterLast('\\')
        return if (name == "." || name == "..") name.replace('.', '_') else name
    }

    fun isStoragePermissionsNeeded(intent: Intent?): Boolean {
        if (intent == null) return false
        intent.clipData?.let {
            for (i in 0 until it.itemCount) {
                if (it.getItemAt(i)?.uri?.scheme == "file") {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only sets the interrupt flag. The worker notices it after each buffer read in copyFile and
     * before each clip item, then deletes copied files and posts CANCELED. If no import was
     * started, this does nothing.
     */
    fun cancel() {
        thread?.interrupt()
    }

    /**
     * Copies the URI's bytes into a new file and returns its absolute path: images and videos go
     * to the image folder, voice clips to the voice folder, and any other type throws
     * IllegalArgumentException before a stream is opened. It runs on the import worker. If the
     * interrupt flag is set, it deletes the partial file and throws InterruptedException, which
     * startImport's per-item catch logs before its loop stops.
     */
    @Throws(Exception::class)
    internal fun copyFile(src: Uri, type: AttachmentType): String {
        log.d("Importing file from uri $src", true, tag)
        val timeImportStart = SystemClock.elapsedRealtime()
        val app = Application.instance
        var numBytes = 0
        // A 50 KB buffer. The interrupt flag is checked after every read, so a cancel stops the
        // copy within one chunk, and the chunk read at that moment is not written.
        val buf = ByteArray(50 * 1024)

        // fileSize is used only in the final log line; fileName is the base for the destination
        // name.
        val (fileSize, fileName) = getFileInfo(app, src)

        val dstFile = when (type) {
            AttachmentType.IMAGE, AttachmentType.VIDEO -> getNonExistedFileName(
                app.getImageFolder(),
                fileName
            )
            AttachmentType.VOICE -> getNonExistedFileName(app.getVoiceFolder(), fileName)
            else -> throw IllegalArgumentException("Unsupported attachment format")
        }

        val inStream =
            if ("file" == src.scheme) {
                FileInputStream(src.path)
            } else {
                val fileDescriptor: ParcelFileDescriptor? =
                    app.contentResolver.openFileDescriptor(src, "r")
                if(fileDescriptor != null) ParcelFileDescriptor.AutoCloseInputStream(fileDescriptor) else throw Exception("Can't open FileDescriptor")
            }

        inStream.use { fs ->
            FileOutputStream(dstFile).use { fos ->
                while (fs.read(buf).also { numBytes = it } > 0 && !Thread.currentThread().isInterrupted) {
                    fos.write(buf, 0, numBytes)
                }
            }
        }

        // This runs after both streams are closed, so the partial file can be deleted.
        // isInterrupted leaves the flag set, so the caller's item loop also stops.
        if (Thread.currentThread().isInterrupted) {
            log.w("Copying wac canceled by user", true, tag)
            dstFile.delete()
            throw InterruptedException("Interruption during file copying")
        }

        log.d(
            "File $fileName (size=${fileSize.readableFileSize()}) copied for ${SystemClock.elapsedRealtime() - timeImportStart} " +
                    "msec. Path: $dstFile", true, tag
        )
        return dstFile.absolutePath
    }

    /**
     * Classifies by probing the content, not by extension or MIME type. MediaMetadataRetriever
     * comes first: VIDEO if it reports a video track, otherwise VOICE if it reports an audio
     * track. A bounds-only bitmap decode comes next: IMAGE if both dimensions are positive.
     * Anything else is FILE. Each probe swallows its own exceptions and falls through to the next,
     * so unreadable content ends as FILE, which startImport counts but never copies.
     */
    internal fun getAttachmentType(uri: Uri) : AttachmentType {
        val scheme = uri.scheme
        val filePath = if ("file" == scheme) {
            uri.path
        } else {
            null
        }
        val retriever = MediaMetadataRetriever()
        try {
            if (filePath != null) {
                retriever.setDataSource(filePath)
            } else {
                retriever.setDataSource(Application.instance, uri)
            }
            // extractMetadata returns null when a key is absent, and any non-empty value counts as
            // present. A clip with both video and sound is therefore VIDEO, not VOICE.
            val hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
            val hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
            if (!hasVideo.isNullOrEmpty()) {
                return AttachmentType.VIDEO
            }
            if (!hasAudio.isNullOrEmpty()) {
                return AttachmentType.VOICE
            }
        } catch (e: Exception) {
            //empty
        } finally {
            // Released on every path, including both early returns above.
            retriever.release()
        }
        try {
            val bOps = BitmapFactory.Options()
            // Reads only the header without allocating pixels. outWidth and outHeight stay
            // non-positive when the data is not a decodable image.
            bOps.inJustDecodeBounds = true
            if (filePath != null) {
                BitmapFactory.decodeFile(filePath, bOps)
            } else {
                val fd = Application.instance.contentResolver.openFileDescriptor(uri, "r")
                if (fd != null) {
                    ParcelFileDescriptor.AutoCloseInputStream(fd).use { BitmapFactory.decodeStream(it, null, bOps) }
                } else {
                    throw Exception("Can't open FileDescriptor")
                }
            }
            if (bOps.outWidth > 0 && bOps.outHeight > 0) {
                return AttachmentType.IMAGE
            }
        } catch (e: Exception) {
            //empty
        }
        return AttachmentType.FILE
    }

    /**
     * Ignored while an import is RUNNING, and a null intent is reported as ERROR at once; both
     * checks use importState on the caller's thread. The rest runs on a new thread. Newlines in
     * the text become <br>, clip items are handled one by one, and the outcome is posted as
     * CANCELED, ERROR (nothing collected) or DONE.
     */
    fun startImport(intent: Intent?) {
        if(intent == null) {
            log.e("Can't import data, intent is null", true, tag)
            importState.value = ImportState.ERROR
            return
        }
        if(importState.value == ImportState.RUNNING) {
            return
        }

        log.d("Import started", true, tag)
        importState.value = ImportState.RUNNING
        thread = object : Thread("Import data") {
            override fun run() {
                val timeImportStart = SystemClock.elapsedRealtime()
                val text = StringBuilder()
                var coverImagePath = ""
                var attachmentsCount = 0
                // Meaningful only once coverImagePath is set; it then records whether the cover is
                // an IMAGE or a VIDEO.
                var coverAttachmentType = AttachmentType.IMAGE
                val attachments = mutableListOf<DiaryAttachment>()
                val extraText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                if(extraText != null) {
                    log.d("Intent has EXTRA_TEXT", true, tag)
                    text.append(extraText.replace(Regex("\n"), "<br>"))
                }
                intent.clipData?.let { clipData ->
                    log.d("ClipData size: ${clipData.itemCount}", true, tag)
                    for (i in 0 until clipData.itemCount) {
                        // Checked before each item. After copyFile throws InterruptedException,
                        // the catch below swallows it and this check ends the loop, because the
                        // flag stays set.
                        if(isInterrupted) break
                        // Each item has its own try, so a failing item, including a failed copy,
                        // is logged and the remaining items are still imported.
                        try {
                            val clipItem = clipData.getItemAt(i)
                            log.d("Handling ${clipItem.dump()}", true, tag)
                            clipItem.text?.toString()?.let { clipItemText ->
                                if(extraText == clipItemText) {
                                    log.w("ClipData contains the same text, skip it", true, tag)
                                } else {
									text.append("<br>")
                                    	.append(clipItemText.replace(Regex("\n"), "<br>"))
                                    	.append("<br>")
                                }
                            }
                            clipItem.uri?.let { uri ->
                                val attachmentType = getAttachmentType(uri)
                                // Images and videos are skipped once attachmentsCount reaches 10.
                                // The counter also grows for voice and FILE items, so after 10
                                // counted URI items of any type, further images and videos are
                                // dropped while voice and FILE items still pass.
                                if((attachmentType == AttachmentType.IMAGE || attachmentType == AttachmentType.VIDEO) && attachmentsCount >= 10) {
                                    log.w("Photo/video limit reached", true, tag)
                                    return@let
                                }
                                // FILE items are counted here but are never copied or attached.
                                attachmentsCount++
                                if(attachmentType != AttachmentType.FILE) {
                                    val path = copyFile(uri, attachmentType)
                                    val attachment = when(attachmentType) {
                                        AttachmentType.IMAGE -> DiaryAttachment.createImage(path, -1L)
                                        AttachmentType.VIDEO -> DiaryAttachment.createVideo(path, -1L)
                                        AttachmentType.VOICE -> DiaryAttachment.createVoice(path)
                                        else -> throw NotImplementedError()
                                    }
                                    // The first image or video that is copied becomes the cover:
                                    // it is flagged isMainImage and its path and type go to the
                                    // entry.
                                    if(coverImagePath.isEmpty() && (attachment.type == AttachmentType.IMAGE || attachment.type == AttachmentType.VIDEO)) {
                                        attachment.isMainImage = true
                                        coverImagePath = path
                                        coverAttachmentType = attachment.type
                                    }
                                    attachments.add(attachment)
                                }
                            }
                        } catch (e: Exception) {
                            log.e("Can't handle clipData", e, true, tag)
                        }
                    }
                } ?: log.w("Missing clipdata", true, tag)
                // On cancel, every file copied so far is deleted and nothing is written to the
                // database.
                if(isInterrupted) {
                    log.d("Perform cleanup...", true, tag)
                    attachments.forEach {
                        log.d("File ${it.path} was removed: ${File(it.path).delete()}", true, tag)
                    }
                    importState.postValue(ImportState.CANCELED)
                    log.w("Import canceled. Time ${SystemClock.elapsedRealtime() - timeImportStart} mSec", true, tag)
                } else if(text.isEmpty() && attachments.isEmpty()) {
                    importState.postValue(ImportState.ERROR)
                    log.e("Import failed (no data). Time ${SystemClock.elapsedRealtime() - timeImportStart} mSec", true, tag)
                } else {
					if (text.isEmpty()) {
						//The entry has only attachments, so it gets a placeholder text.
						text.append(Application.instance.getString(R.string.imported_text_placeholder))
					}
                    // A null id is passed, and the attachment list starts empty because
                    // attachments are inserted separately below. coverImagePath stays empty when
                    // no image or video was imported.
                    var entry = DiaryEntry(null, text.toString(), System.currentTimeMillis(), mutableListOf(), coverImagePath, 2)
                    entry.syncNeeded = true
                    if(coverImagePath.isNotEmpty()) {
                        entry.mainAttachmentType = coverAttachmentType
                    }
                    val dDao = DiaryDatabase.instance.diaryDao()
                    // Both inserts share one transaction. The id returned for the entry is written
                    // into each attachment's ownerId before the attachments are stored, so they
                    // are saved together with the entry they belong to.
                    DiaryDatabase.instance.runInTransaction {
						val entryId = dDao.add(entry)
						attachments.forEach { it.ownerId = entryId }
						dDao.add(attachments)
                    }
                    importState.postValue(ImportState.DONE)
                    log.d("Import completed. Time ${SystemClock.elapsedRealtime() - timeImportStart} mSec", true, tag)
                }
            }
        }
        thread?.start()
    }
}
