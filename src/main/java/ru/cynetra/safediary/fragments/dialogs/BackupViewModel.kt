/*
 * Backs up the diary to a user-chosen zip document and restores it from one, each job on its own
 * worker thread. A backup flushes the SQLite WAL, copies the database to a temp file, checks the
 * copy's entry count, rewrites the copy and zips it first, followed by the image and voice files.
 * A restore closes the live database, wipes existing data, extracts the archive into the files
 * folder, and runs updateDb once the database entry lands. Progress and outcome reach the UI
 * through the `state` and `progress` LiveData, and `errorMessage` is set before any error state is
 * posted.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.DocumentsContract
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.room.Room
import androidx.sqlite.db.SimpleSQLiteQuery
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.apache.commons.lang3.time.DurationFormatUtils
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.log
import ru.cynetra.safediary.readableFileSize
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.sync.DiarySynchronizer

class BackupViewModel : ViewModel() {
    private val backupTag = "[Diary backup]"
    private val restoreTag = "[Diary restore]"
    private val durationFormat = "HH:mm:ss.SSS"
    /**
     * Set on the main thread via `value` when a job starts, and from worker threads via
     * `postValue` when it ends.
     */
    val state = MutableLiveData<BackupState>()
    /**
     * Holds the string resource for the latest failure. It is written just before `BACKUP_ERROR`
     * or `RESTORE_ERROR` is posted, so observers should read it when they see those states.
     */
    var errorMessage = R.string.wtf_error
    /**
     * Percentage from 0 to 100. Backup posts it after each media file, and restore posts it per
     * archive entry.
     */
    val progress = MutableLiveData<Int>()
    /**
     * Must be set by restoreFileSelected before startRestore runs, because the restore thread
     * reads it.
     */
    private lateinit var restoreUri: Uri
    /**
     * Only the latest job is kept here, so cancel interrupts only that one.
     */
    private var thread: Thread? = null

    init {
        state.value = BackupState.NOT_STARTED
        progress.value = 0
    }

    /**
     * Used before extraction and again after a failed restore, so a failed restore leaves no data
     * at all rather than a mix of old and new.
     */
    private fun deleteAll() {
        val instance = Application.instance
        // The -shm and -wal side files are deleted with the main file so SQLite cannot pair a
        // stale WAL with the restored database.
        val dbRemoved = instance.getDatabasePath("diary_database").delete()
        val shmRemoved = instance.getDatabasePath("diary_database-shm").delete()
        val walRemoved = instance.getDatabasePath("diary_database-wal").delete()
        log.d(
            "Database has been removed: $dbRemoved -shm: $shmRemoved -wal: $walRemoved",
            true,
            restoreTag
        )
        val photoRemoved = instance.getImageFolder().deleteRecursively()
        val voiceRemoved = instance.getVoiceFolder().deleteRecursively()
        log.d("Photo/Video removed: $photoRemoved Voice removed: $voiceRemoved", true, restoreTag)
        // Drops Glide's disk cache along with the media folders it may have cached from.
        Glide.get(instance).clearDiskCache()
    }

    /**
     * Formats elapsed time since `start` (a SystemClock.elapsedRealtime value). For example,
     * 83,250 ms gives "00:01:23.250".
     */
    private fun duration(start: Long): String {
        return DurationFormatUtils
            .formatDuration(SystemClock.elapsedRealtime() - start, durationFormat)
    }

    /**
     * Opens the freshly extracted database through Room with the migrations, so an archive from an
     * older schema is upgraded. It then calls prepareDbForRestore with the files folder path and
     * returns the attachment count, which the restore loop uses as its progress total.
     */
    private fun updateDb(): Int {
        var expectedEntries: Int
        val instance = Application.instance
        try {
            val database = Room
                .databaseBuilder(instance, DiaryDatabase::class.java, "diary_database")
                .addMigrations(*DiaryDatabase.migrations)
                .allowMainThreadQueries()
                .build()

            expectedEntries = database.diaryDao().getAttachementsCount()
            database.diaryDao().prepareDbForRestore(instance.filesDir.absolutePath)
            database.close()
        } catch (e: Exception) {
            log.d("Failed to prepare database!", true, restoreTag)
            // Any Room or migration failure is rethrown as BackupCorruptedException, which the
            // restore maps to the bad-file message.
            throw BackupCorruptedException(e)
        }
        log.d("Database has been prepared for restore")
        return expectedEntries
    }

    /**
     * Writes the backup into `uri`, which must be writable through the content resolver. Each exit
     * path closes the streams and re-enables sync in finally.
     */
    fun backupFileSelected(uri: Uri) {
        state.value = BackupState.BACKUP_IN_PROGRESS

        thread = Thread {
            val instance = Application.instance
            var zipStream: ZipOutputStream? = null
            var fd: ParcelFileDescriptor? = null
            val start = SystemClock.elapsedRealtime()
            val tmpDir = File(Application.instance.filesDir, "tmp")
            try {
                log.v("Start data backup", true, backupTag)
                val database = DiaryDatabase.instance
                val initialEntriesCount = database.diaryDao()._getEntriesCount()
                // A full checkpoint moves WAL contents into the main database file, so copying
                // that single file captures committed data.
                val checkpointResult = database.diaryDao()
                    .executeRawRequest(SimpleSQLiteQuery("pragma wal_checkpoint(full)"))
                log.d("DB is prepared ($checkpointResult)", true, backupTag)

                // Kotlin's copyTo creates the missing "tmp" parent folder and overwrites any copy
                // left from an earlier run.
                val dbCopy = File(tmpDir, "diary_database")
                instance.getDatabasePath("diary_database").copyTo(dbCopy, overwrite = true)
                log.d("The copy of DB has been created. " +
                        "Size: ${dbCopy.length().readableFileSize()} " +
                        "Entries: $initialEntriesCount",
                    true,
                    backupTag)
                // Opens the copy as a separate Room database by absolute path, so the later
                // changes touch only the copy and never the live data.
                val dbCopyDb = Room
                    .databaseBuilder(instance, DiaryDatabase::class.java, dbCopy.absolutePath)
                    .allowMainThreadQueries()
                    .build()
                // If the copy reports a different entry count than the live database, the copy is
                // treated as incomplete and the backup fails before anything is written to `uri`.
                val finalEntriesCount = dbCopyDb.diaryDao()._getEntriesCount()

                //Data corruption check
                if (initialEntriesCount != finalEntriesCount) {
                    throw Exception("Incorrect number of entries " +
                            "($finalEntriesCount) expected $initialEntriesCount")
                }

                // Called with the files folder path on the copy only, just before it is archived.
                dbCopyDb.diaryDao().prepareDbForCopy(instance.filesDir.absolutePath)
                dbCopyDb.close()

                log.d("All fileIds & absolute paths were cleared.", true, backupTag)

                fd = instance.contentResolver.openFileDescriptor(uri, "w")
                if(fd == null) {
                    throw Exception("FileDescriptor is null")
                }
                // The database is always the first entry, and restore rejects archives whose first
                // entry is not named "diary_database".
                zipStream = ZipOutputStream(FileOutputStream(fd.fileDescriptor))
                //First add DB
                FileInputStream(dbCopy).use { dbIs ->
                    zipStream.putNextEntry(ZipEntry("diary_database"))
                    dbIs.copyTo(zipStream)
                    zipStream.closeEntry()
                }
                dbCopy.delete()
                log.d("Database has been added to archive", true, backupTag)

                val files = mutableListOf<File>()
                instance.getImageFolder().listFiles()?.let {
                    log.d("Photo & video files: ${it.size}", true, backupTag)
                    files.addAll(it)
                }
                instance.getVoiceFolder().listFiles()?.let {
                    log.d("Voice  files: ${it.size}", true, backupTag)
                    files.addAll(it)
                }
                // Entry names are absolute paths with the files folder prefix removed. For
                // example, "<filesDir>/images/a.jpg" becomes "images/a.jpg", which restore
                // resolves against filesDir again.
                val cutString = instance.filesDir.absolutePath + "/"
                // A 256 KiB buffer is reused for every file.
                val buffer = ByteArray(262144)
                files.forEachIndexed { index, file ->
                    FileInputStream(file.absolutePath).use { source ->
                        val zipEntryName = file.absolutePath.replace(cutString, "")
                        log.d("Zipping file $zipEntryName (${index + 1} of ${files.size}) " +
                                "Size: ${files[index].length().readableFileSize()}",
                            true,
                            backupTag)

                        zipStream.putNextEntry(ZipEntry(zipEntryName))
                        var len = source.read(buffer)
                        while (len >= 0) {
                            // Cancellation is checked only between buffer writes while copying
                            // media files, so the database copy and checks run to completion.
                            if (Thread.currentThread().isInterrupted) {
                                throw InterruptedException("Canceled by user")
                            }
                            zipStream.write(buffer, 0, len)
                            len = source.read(buffer)
                        }
                        zipStream.closeEntry()
                    }
                    // Progress is posted after a file is zipped and uses its index, so with 4
                    // files the posts are 0, 25, 50 and 75.
                    progress.postValue((index.toFloat() / files.size * 100).toInt())
                }

                log.i("Backup successfully completed! Time: ${duration(start)}", true, backupTag)
                state.postValue(BackupState.BACKUP_COMPLETED)
                Application.logEvent("data_backup_done")
            } catch (e: Exception) {
                // IOException is reported as lack of free space. Any other non-interrupt failure
                // gets the generic backup message.
                if(e is InterruptedException) {
                    state.postValue(BackupState.CANCELED)
                } else if(e is IOException) {
                    errorMessage = R.string.cant_create_backup_no_free_space
                    state.postValue(BackupState.BACKUP_ERROR)
                } else {
                    errorMessage = R.string.cant_create_backup
                    state.postValue(BackupState.BACKUP_ERROR)
                }
                // Deletes the partly written target document so no broken archive is left behind.
                val fileRemoved = DocumentsContract.deleteDocument(instance.contentResolver, uri)
                log.e("Failed to create backup, File removed: $fileRemoved", e, true, backupTag)
                Application.logEvent("data_backup_failed")
            } finally {
                if (zipStream != null) {
                    try {
                        zipStream.close()
                    } catch (e: Exception) {
                        log.e("Can't close zipStream: ${e.message}", true, backupTag)
                    }
                }
                if (fd != null) {
                    try {
                        fd.close()
                    } catch (e: Exception) {
                        log.e("Can't close fd: ${e.message}", true, backupTag)
                    }
                }
                // Runs on every outcome, undoing a setSyncDisabled(true) the caller may have made
                // before the backup.
                setSyncDisabled(false)
            }
        }
        thread!!.start()
    }

    /**
     * Interrupting only sets the flag that the copy loops poll, which they then turn into the
     * CANCELED or interrupted-restore outcome.
     */
    fun cancel() {
        thread?.interrupt()
    }

    /**
     * Runs a count query on the calling thread. If entries exist, it stops at `BEFORE_RESTORE` so
     * the UI can confirm before calling startRestore. Otherwise it restores straight away.
     */
    fun restoreFileSelected(uri: Uri) {
        restoreUri = uri
        if (DiaryDatabase.instance.diaryDao()._getEntriesCount() > 0) {
            state.value = BackupState.BEFORE_RESTORE
        } else {
            startRestore()
        }
    }

    /**
     * Returns false and changes nothing when disabling is requested while a sync is running.
     * Enabling always succeeds.
     */
    fun setSyncDisabled(disabled: Boolean) : Boolean {
        if(disabled) {
            if(DiarySynchronizer.isSyncing()) {
                return false
            } else {
                DiarySynchronizer.isSyncDisabled = true
                return true
            }
        } else {
            DiarySynchronizer.isSyncDisabled = false
            return true
        }
    }

    /**
     * Wipes current data before reading the archive, so any failure after this point ends with
     * deleteAll again.
     */
    fun startRestore() {
        state.value = BackupState.RESTORE_IN_PROGRESS

        thread = Thread {
            var fd: ParcelFileDescriptor? = null
            var zipStream: ZipInputStream? = null
            try {
                log.v("Start data restore", true, restoreTag)
                val instance = Application.instance
                val start = SystemClock.elapsedRealtime()
                // The live database is closed before its files are deleted and replaced by the
                // extracted copy.
                DiaryDatabase.instance.close()
                deleteAll()
                instance.getVoiceFolder()
                instance.getImageFolder()

                log.v("Extracting data from archive...", true, restoreTag)

                fd = instance.contentResolver.openFileDescriptor(restoreUri, "r")
                if(fd == null) {
                    throw Exception("FileDescriptor is null")
                }
                zipStream = ZipInputStream(FileInputStream(fd.fileDescriptor))
                val dbFile = instance.getDatabasePath("diary_database")
                // A null first entry means the stream holds no zip entries at all.
                var zipEntry = zipStream.nextEntry
                if(zipEntry == null) {
                    throw BackupCorruptedException("Archive is empty or corrupted file")
                }
                val buffer = ByteArray(262144)
                var counter = 0
                // Stays null until the database entry has been extracted and counted, so no
                // progress is posted before that.
                var filesCount: Int? = null
                while (zipEntry != null) {
                    val isDB = zipEntry.name == "diary_database"
                    if(counter == 0) {
                        if(!isDB) {
                            throw BackupCorruptedException("First file is not DB")
                        }
                    }

                    // The database entry goes to the database path. Every other entry goes under
                    // filesDir at its stored relative name.
                    val outFile = if(isDB) { dbFile } else { File(instance.filesDir, zipEntry.name) }
                    // Entries must stay inside the files folder
                    if (!isDB && !outFile.canonicalPath.startsWith(instance.filesDir.canonicalPath + File.separator)) {
                        throw BackupCorruptedException("Invalid entry name: ${zipEntry.name}")
                    }
                    // Each read on ZipInputStream returns -1 at the end of the current entry, so
                    // this loop copies exactly one entry.
                    FileOutputStream(outFile).use { fileOutputStream ->
                        var len = zipStream.read(buffer)
                        while (len >= 0) {
                            if (Thread.currentThread().isInterrupted) {
                                throw InterruptedException("Canceled by user")
                            }
                            fileOutputStream.write(buffer, 0, len)
                            len = zipStream.read(buffer)
                        }
                    }
                    log.d("File extracted: " +
                            "${zipEntry.name} " +
                            "size: ${outFile.length().readableFileSize()}",
                        true,
                        restoreTag)
                    // updateDb runs right after the database file is written, before any media
                    // entry is extracted.
                    if(isDB) {
                        filesCount = updateDb()
                    }
                    // With filesCount 10, the database entry posts 0 and the fourth media entry
                    // posts 40. The final 100 is posted after the loop regardless.
                    if(filesCount != null) {
                        progress.postValue((counter.toFloat() / filesCount * 100).toInt())
                        counter++
                    }
                    zipEntry = zipStream.nextEntry
                }
                log.i("Data successfully restored! Time: ${duration(start)}", true, restoreTag)
                progress.postValue(100)
                state.postValue(BackupState.RESTORE_COMPLETED)
                Application.logEvent("data_restore_done")
            } catch (e: Exception) {
                // An interrupt maps to the interrupted message, and IOException to lack of space.
                // BackupCorruptedException, from a bad archive or database preparation, maps to
                // the bad-file message.
                if(e is InterruptedException) {
                    errorMessage = R.string.restore_interrupted
                } else if(e is IOException) {
                    errorMessage = R.string.cant_restore_data_no_free_space
                } else if(e is BackupCorruptedException) {
                    errorMessage = R.string.cant_restore_data_bad_file
                } else {
                    errorMessage = R.string.cant_restore_data
                }
                state.postValue(BackupState.RESTORE_ERROR)

                log.e("Failed to restore data! Starting cleanup...", e, true, restoreTag)
                Application.logEvent("data_restore_failed")
                // Cleans up whatever was partly extracted, so a failed restore ends with no data
                // on the device.
                deleteAll()
            } finally {
                if (zipStream != null) {
                    try {
                        zipStream.close()
                    } catch (e: Exception) {
                        log.e("Can't close zipStream: ${e.message}", true, restoreTag)
                    }
                }
                if (fd != null) {
                    try {
                        fd.close()
                    } catch (e: Exception) {
                        log.e("Can't close fd: ${e.message}", true, restoreTag)
                    }
                }
            }
        }
        thread!!.start()
    }
}
