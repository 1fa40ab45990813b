/*
 * Copies a list of media items on a background thread and reports progress through LiveData. Each
 * item goes either to the file path given at the same index or, when no paths are given on Android
 * 10 and later, into a new MediaStore entry. start launches the worker once, and the worker posts
 * the current name and the per-file and total percentages as it streams each item. stop interrupts
 * the worker, which deletes the partial output and ends without posting DONE. onCleared waits for
 * the worker and can delete every file path it recorded.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.apache.commons.lang3.time.DurationFormatUtils
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.MediaInfo
import ru.cynetra.safediary.log
import ru.cynetra.safediary.readableFileSize

class PrepareFilesModel: ViewModel() {
    val progress = MutableLiveData<Int>()  // Progress of current file
    val currentFileName = MutableLiveData<String>()
    val progressTotal = MutableLiveData<Int>()
    val state = MutableLiveData<State>()
    /**
     * Absolute paths of files that were fully written to disk; MediaStore entries are never added
     * here, and onCleared deletes these paths when deleteFiles is true.
     */
    val outputFiles = mutableListOf<String>()
    private var thread: Thread? = null
    /**
     * Set by the worker when any single file fails, but the loop still goes on to the next file.
     */
    var hasErrors: Boolean = false
    var deleteFiles: Boolean = true

    init {
        progress.value = 0
        progressTotal.value = 0
        state.value = State.NOT_STARTED
        currentFileName.value = ""
    }

    enum class State {
        NOT_STARTED,
        RUNNING,
        DONE
    }

    /**
     * Only requests cancellation: the worker checks the flag before each buffer read, so a read or
     * write already in progress finishes first.
     */
    fun stop() {
        thread?.interrupt()
    }

    fun start(
        totalFilesSize: Long,
        inputFiles: List<MediaInfo>,
        outputFiles: List<String>
    ) {
        // Makes start a one-shot call, because after the first call state is RUNNING or DONE and
        // later calls return here.
        if (state.value != State.NOT_STARTED)
            return

        state.value = State.RUNNING

        thread = object : Thread("FileCopyThread") {
            override fun run() {
                var copiedSize = 0L

                log.d("Preparing ${inputFiles.size} file(s). Total size: ${readableFileSize(totalFilesSize)}")
                val startPrepareTime = SystemClock.elapsedRealtime()

                val resolver = Application.instance.contentResolver

                // === Copying files ============================
                for (i in inputFiles.indices) {
                    val inputUri = inputFiles[i].uri
                    val size = inputFiles[i].size
                    val fileName = inputFiles[i].fileName
                    val mime = inputFiles[i].type
                    // Input items and target paths are paired by index, so a non-empty outputFiles
                    // list is read at the same position as inputFiles.
                    val outputFile = if (outputFiles.isEmpty()) null else File(outputFiles[i])
                    var newItemUri: Uri? = null

                    var inputStream: InputStream? = null
                    var outputStream: OutputStream? = null
                    var e: Exception? = null
                    var cancelled = false
                    try {
                        currentFileName.postValue(fileName)
                        val start = SystemClock.elapsedRealtime()
                        val buffer = ByteArray(1024 * 1024)
                        inputStream =
                            resolver.openInputStream(inputUri) ?: throw Exception("Can't open InputStream")

                        // With no target path on Q or later, a new MediaStore row is inserted
                        // using the pair's first value as the collection URI and its second as the
                        // values, and the row's stream is opened; otherwise the bytes go to the
                        // given file.
                        if (outputFile == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val contentValues = PrepareFilesDialog.getContentValuesAndUri(fileName, mime)
                            newItemUri = resolver.insert(contentValues.first, contentValues.second)
                                ?: throw IOException("Failed to create new MediaStore record.")
                            outputStream = resolver.openOutputStream(newItemUri)
                                ?: throw IOException("Failed to create output stream")
                        } else outputStream = FileOutputStream(outputFile)

                        var copied = 0
                        var numRead = 0
                        while (numRead != -1) {
                            if (isInterrupted) {
                                throw InterruptedException()
                            }
                            numRead = inputStream.read(buffer)
                            if (numRead == -1)
                                break
                            // Both percentages are posted before the chunk is written, so they
                            // reflect bytes done so far; e.g. total 200, 100 already copied in
                            // earlier files and 50 in this one gives 100/200*150 = 75.
                            progressTotal.postValue((100F / totalFilesSize * (copiedSize + copied)).toInt())
                            progress.postValue((100F / size * copied).toInt())  // progress for every file
                            outputStream.write(buffer, 0, numRead)
                            copied += numRead
                        }
                        inputStream.close()
                        outputStream.close()

                        if (outputFile != null)
                            this@PrepareFilesModel.outputFiles.add(outputFile.absolutePath)
                        // Make the file visible in media library
                        if (newItemUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Clearing IS_PENDING after both streams are closed publishes the
                            // finished item; a failing item throws before this point and is
                            // deleted below instead.
                            val valuesClean = ContentValues()
                            valuesClean.put(MediaStore.Images.Media.IS_PENDING, false)
                            resolver.update(newItemUri, valuesClean, null, null)
                        }

                        val sizeText = readableFileSize(size)
                        val finishTime = SystemClock.elapsedRealtime() - start
                        val newName = outputFile?.name ?: newItemUri
                        log.d(
                            "File $fileName (size=$sizeText) copied for $finishTime msec. New name: $newName",
                            tag = "PrepareFilesDialog")
                    } catch (ie: InterruptedException) {
                        // An interrupt ends the whole job, not just this file.
                        cancelled = true
                    } catch (ex: Exception) {
                        e = ex
                    } finally {
                        // Closing again here covers the paths where an exception skipped the
                        // closes above.
                        inputStream?.close()
                        outputStream?.close()
                    }

                    // Handling caught exceptions
                    if (cancelled) {
                        log.w("Copying the files was interrupted")
                        if (outputFile != null)
                            outputFile.delete()
                        if (newItemUri != null)
                            resolver.delete(newItemUri,null,null)
                        // Returning here skips the DONE post, so state stays RUNNING after a
                        // cancel.
                        return
                    } else if (e != null) {
                        log.e("Can't copy file $fileName", e, true)
                        if (outputFile != null)
                            outputFile.delete()
                        if (newItemUri != null)
                            resolver.delete(newItemUri,null,null)
                        hasErrors = true
                    }

                    // A failed file still counts its full size, so total progress still reaches
                    // 100; e.g. sizes 50 and 150 with total 200 post 25, then 100.
                    copiedSize += size
                    progressTotal.postValue((copiedSize.toFloat()*(100F/totalFilesSize)).toInt())
                }

                val totalTime = SystemClock.elapsedRealtime() - startPrepareTime
                log.d("All files were copied. Total time: ${DurationFormatUtils.formatDurationHMS(totalTime)}")
                this@PrepareFilesModel.state.postValue(PrepareFilesModel.State.DONE)
            }
        }
        thread!!.start()
    }

    override fun onCleared() {
        // The copy thread is stopped and awaited first, so it adds no file while the list is read.
        stop()
        thread?.join()
        if (deleteFiles) {
            log.d("Delete all files")
            // Only paths written to disk are removed; MediaStore entries created by the worker
            // stay in place.
            for (fileName in outputFiles) {
                val file = File(fileName)
                file.delete()
            }
        }
    }

}
