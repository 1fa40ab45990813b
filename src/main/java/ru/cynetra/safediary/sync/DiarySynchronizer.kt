/*
 * Keeps a local diary database in step with files in the Google Drive app-data folder. All sync
 * steps run one after another on a single background looper thread, and per-entry network work
 * fans out to a shared pool; each step waits for every task before the next begins. initThread
 * must run first. obtainNewToken turns a silent sign-in into an access token and then starts a
 * sync, which deletes queued remote files, uploads unsynced entries, downloads remote data and
 * finally watches database counts that start the next sync. One private state value decides what
 * startSync does, and it is published with the last sync time through userSyncState.
 */
package ru.cynetra.safediary.sync

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpResponseException
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.gson.GsonFactory
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.time.DurationFormatUtils
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.log
import ru.cynetra.safediary.readableFileSize
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.db.DiaryEntryWithAttachments
import ru.cynetra.safediary.db.EntryToBeDeleted
import ru.cynetra.safediary.sync.SyncState.*

private const val SYNC_TAG = "[sync]"
/**
 * Pattern for DurationFormatUtils when logging elapsed times; for example, 83456 ms is printed as
 * 00:01:23.456.
 */
private const val DURATION_TIME_FORMAT = "HH:mm:ss.SSS"

/**
 * Process-wide singleton. Its mutable fields are plain vars that are read and written from the
 * worker thread, from the sign-in completion listener and from the caller's thread.
 */
object DiarySynchronizer {

    /**
     * Shared by every parallel step. Callers submit a batch with invokeAll, which blocks until all
     * tasks end, then call get() on each result. The first failure is therefore rethrown as an
     * ExecutionException on the worker thread, and startSync unwraps its cause.
     */
    private val executor = Executors.newFixedThreadPool(5)
    /**
     * A single Jackson mapper is used from several pool threads at once to read and write
     * DiaryEntry JSON.
     */
    private val objectMapper = ObjectMapper()
    private val handler = Application.handler
    /**
     * Handler on the "API thread" looper; every method that posts to it throws
     * UninitializedPropertyAccessException if initThread has not run yet.
     */
    private lateinit var worker: Handler
    private val context = Application.instance
    private val dao = DiaryDatabase.instance.diaryDao()
    /**
     * Live counts from the DAO; they only trigger syncs while startEntryMonitoring has the
     * observers attached.
     */
    private val notSyncedEntriesNumber = dao.getNotSyncedEntriesNumberLive()
    private val entriesToBeDeletedNumber = dao.getEntriesToBeDeletedLive()

    /**
     * Starts as NOT_INITIALIZED, so the first startSync goes to obtainNewToken rather than to the
     * sync steps.
     */
    private var syncState = NOT_INITIALIZED
    private var signInClient: GoogleSignInClient? = null
    /**
     * Elapsed-realtime start of the current run; it is set only when null, so token fetches and
     * retries inside one run keep the first timestamp.
     */
    private var startTime: Long? = null
    /**
     * Set by removeFilesFromCloud when the sync steps really begin; startSync logs the total
     * duration and clears both fields only when this is true.
     */
    private var printTimeFlag = false
    /**
     * Assigned only after a successful token exchange; listFiles, removeAllData and
     * setExpiredToken throw if called earlier.
     */
    private lateinit var driveApi: DriveApi
    /**
     * Allows one automatic retry after an HTTP 401. It is set back to true only by a SYNCING to
     * IDLE transition in setSyncState.
     */
    private var startSyncAfterError: Boolean = true

    /**
     * Checked only at the top of startSync, before posting, so a run that is already queued or
     * running is not stopped by setting it.
     */
    var isSyncDisabled = false
        set(value) {
            field = value
            log.d("Cloud sync is " + (if (value) "disabled" else "enabled") + " now", true, SYNC_TAG)
        }

    /**
     * setSyncState updates it with postValue, so it may be called from any thread. setSyncState
     * also reads its current value with !!, so initThread must have set it before any state change
     * other than SYNCING to IDLE.
     */
    val userSyncState = MutableLiveData<UserSyncState>()

    /**
     * Start work from here!
     */
    fun initThread() {
        val worker = HandlerThread("API thread")
        worker.start()
        // The handler is bound to the new thread's looper, so every runnable posted to worker runs
        // in order on that one thread.
        this.worker = Handler(worker.looper)
        val user = dao.getUser()
        // Direct assignment must happen on the main thread; with no stored user, the published
        // last sync time is 0.
        userSyncState.value =
                UserSyncState(syncState, if (user == null) 0L else user.lastSyncTime)
    }

    fun isSyncing(): Boolean {
        // Treats waiting for a token as syncing too, because that path ends in startSync on
        // success.
        return syncState == SYNCING || syncState == WAITING_FOR_TOKEN
    }

    /**
     * Lists every Drive file on the calling thread, optionally logging each one, and logs the
     * total, the number of ENTRY files and the listing time in ms.
     */
    fun listFiles(printFiles: Boolean) {
        val t0 = SystemClock.elapsedRealtime()
        val systemFiles = driveApi.listFiles()
        val t1 = SystemClock.elapsedRealtime() - t0

        var entryCount = 0
        for (file in systemFiles) {
            if (printFiles) {
                log.d(file.toFormattedString(), false, "[cloud files\uFE0F]")
            }
            if (file.fileType == FileType.ENTRY) {
                entryCount++
            }
        }
        log.w("Total files: ${systemFiles.size} entryCount: $entryCount Time: $t1")
    }

    fun logout() {
        // Observers are detached first so that clearing the database cannot queue another sync
        // through them.
        stopEntryMonitoring()
        // Set before posting. A startSync that runs meanwhile finds LOGGING_OUT, keeps the queue
        // and only logs a warning.
        setSyncState(LOGGING_OUT)
        // Runs on the worker, so it cannot overlap a sync step that is in progress; it waits
        // behind it.
        worker.post {
            signInClient?.signOut()
            dao.clearAll(true)
            context.getImageFolder().deleteRecursively()
            context.getVoiceFolder().deleteRecursively()
            // After logout, startSync goes to obtainNewToken, which finds no user and stays in
            // NO_USER.
            setSyncState(NO_USER)
        }
    }

    /**
     * Обмен авторизационного кода (authCode) на токен
     */
    fun obtainNewToken(startSync: Boolean = true) {
        // Needs a stored user. The silent sign-in result arrives through a Play services Task
        // listener, which runs on the main thread. The blocking token request is therefore posted
        // to the worker. When startSync is true, a successful exchange chains straight into a
        // sync.
        log.i("Step 0: Obtain new token", false, SYNC_TAG)
        if (dao.getUser() == null) {
            log.e("Can't obtain new token. The user is null!", true)
            setSyncState(NO_USER)
            return
        }
        // While in this state, startSync's dispatch falls into its else branch, so repeated
        // triggers during sign-in only log a warning.
        setSyncState(WAITING_FOR_TOKEN)
        // Asks for a server auth code for the configured client id and for the drive.appdata
        // scope, which limits access to the app's own hidden app-data folder.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(context.getString(R.string.oauth_client_id))
                .requestScopes(Scope("https://www.googleapis.com/auth/drive.appdata"))
                .build()
        signInClient = GoogleSignIn.getClient(context, gso)
        signInClient?.silentSignIn()?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val acc = task.result
                val authCode = acc.serverAuthCode
                log.d("AuthCode obtained! " + StringUtils.abbreviate(authCode, 20), false, SYNC_TAG)

                worker.post {
                    try {
                        val transport: HttpTransport = NetHttpTransport()
                        val jsonFactory: JsonFactory = GsonFactory.getDefaultInstance()
                        // The token endpoint URL is read from the Firebase Remote Config key
                        // oauth_token_url, while the client id and secret come from string
                        // resources.
                        val tokenRequest: GoogleAuthorizationCodeTokenRequest = GoogleAuthorizationCodeTokenRequest(
                                transport,
                                jsonFactory,
                                Firebase.remoteConfig.getString("oauth_token_url"),
                                context.getString(R.string.oauth_client_id),
                                context.getString(R.string.oauth_secret),
                                authCode,
                                "")
                        tokenRequest.setScopes(listOf("https://www.googleapis.com/auth/drive.appdata"))
                        // Blocking HTTP call. An IOException here sets NO_NETWORK without
                        // scheduling a reconnect, unlike the NETWORK_ERROR branch of the sign-in
                        // failure.
                        val tokenResponse = tokenRequest.execute()
                        val token = tokenResponse.accessToken
                        log.d("Token: " + StringUtils.abbreviate(token, 20) +
                                ", Refresh: " + StringUtils.abbreviate(tokenResponse.refreshToken, 20) + ", expiresInSeconds: " + tokenResponse.expiresInSeconds, false, SYNC_TAG)
                        // A fresh DriveApi replaces the old one on every exchange. IDLE is set
                        // before startSync so that its dispatch picks removeFilesFromCloud.
                        driveApi = DriveApi(token)
                        setSyncState(IDLE)

                        // startSync posts a new runnable, so the sync begins only after this one
                        // returns.
                        if (startSync) startSync(true)
                    } catch (e: IOException) {
                        log.e("Can't obtain token", e)
                        setSyncState(NO_NETWORK)
                    } catch (e: Exception) {
                        log.e("Can't obtain token", e)
                        setSyncState(UNKNOWN_ERROR)
                    }
                }
            } else {
                val exception = task.exception
                if (exception is ApiException) {
                    val specializedMsg = "Error: " + CommonStatusCodes.getStatusCodeString(exception.statusCode)
                    log.e("Can't obtain authCode! $specializedMsg", true)

                    val newState: SyncState
                    // SIGN_IN_REQUIRED means silent sign-in cannot succeed and becomes
                    // AUTH_NEEDED. NETWORK_ERROR clears the worker queue and retries startSync in
                    // 5 s. Any other status becomes UNKNOWN_ERROR.
                    when (exception.statusCode) {
                        CommonStatusCodes.SIGN_IN_REQUIRED -> newState = SyncState.AUTH_NEEDED
                        CommonStatusCodes.NETWORK_ERROR -> {
                            newState = SyncState.NO_NETWORK
                            worker.removeCallbacksAndMessages(null)
                            scheduleReconnect()
                        }
                        else -> newState = UNKNOWN_ERROR
                    }
                    setSyncState(newState)
                } else {
                    log.e("Can't obtain authCode! Error: [unknown]", task.exception)
                    setSyncState(UNKNOWN_ERROR)
                }
            }
        }
    }

    /**
     * Deletes every file the listing returns, in parallel, on the calling thread, and blocks until
     * all deletions end. The local database is not touched. A failed deletion is rethrown from
     * get() as an ExecutionException.
     */
    fun removeAllData() {
        val t0 = SystemClock.elapsedRealtime()
        val fileList = driveApi.listFiles()
        val t1 = SystemClock.elapsedRealtime() - t0

        val t11 = SystemClock.elapsedRealtime()
        val tasks = ArrayList<Callable<Unit>>()
        for (file in fileList) {
            tasks.add(Callable {
                driveApi.removeFile(file.fileId)
            })
        }
        val futures = executor.invokeAll(tasks)
        for (future in futures) future.get()

        val t2 = SystemClock.elapsedRealtime() - t11
        // The reported total is the listing time plus the deletion time; for example, 300 ms plus
        // 1200 ms is logged as 1500.
        log.i("All files (${fileList.size}) were removed! ( ${t1 + t2} msec ). listFiles time: $t1 msec. Deletion time: $t2")
    }

    /**
     * Overwrites the access token held by the current driveApi with a fixed string, so driveApi
     * must already be set.
     */
    fun setExpiredToken() {
        driveApi.setToken("EXPIRED_ACCESS_TOKEN_PLACEHOLDER")
    }

    /**
     * 1. Collect list of files to be deleted
     * 2. Send DELETE request
     * 3. Remove files if 200, or 404
     * 4. Collect list of entries without cloudId
     * 5. Send them to CLOUD
     * 6. Set cloudId
     */
    fun startSync(startAfterGetToken: Boolean = false) {
        // Evaluated on the caller's thread before anything is posted.
        if (isSyncDisabled) {
            log.i("Unable to start synchronization (it is disabled)", true, SYNC_TAG)
            return
        }
        worker.post {
            // A missing user is checked again on the worker, since logout may have cleared it
            // after this was posted.
            if (dao.getUser() == null) { // todo do we need it?
                setSyncState(NO_USER)
                return@post
            }

            if (startTime == null) {
                log.i("Synchronization started", true, SYNC_TAG)
                startTime = SystemClock.elapsedRealtime()
            }
            // This runs inside a posted runnable, so it drops everything queued after it: pending
            // reconnects and repeated triggers from the entry observers. Several triggers
            // therefore collapse into this one run. A queued logout is kept.
            if (syncState != LOGGING_OUT) worker.removeCallbacksAndMessages(null) // cancel all future commands
            try {
                // removeFilesFromCloud runs the whole chain synchronously on the worker: remote
                // deletions, uploads, downloads or changes, then IDLE. The listed error states and
                // NOT_INITIALIZED first fetch a token, which posts startSync again. SYNCING,
                // WAITING_FOR_TOKEN and LOGGING_OUT only log.
                when (syncState) {
                    IDLE -> removeFilesFromCloud()
                    NOT_INITIALIZED, AUTH_NEEDED, NO_NETWORK, NO_USER, NO_FREE_SPACE_ERROR, UNKNOWN_ERROR ->
                        obtainNewToken()
                    else ->
                        log.w("Can't start sync (current state is $syncState)", false, SYNC_TAG)
                }
            } catch (t: Exception) {
                // Failures inside pool tasks arrive as ExecutionException, so a
                // GoogleJsonResponseException cause is taken as the real error. Any other
                // exception is used as it stands. For example, a rethrown 404 from an upload
                // becomes the HttpResponseException branch and ends in UNKNOWN_ERROR.
                val mainCause: Throwable = t.cause as? GoogleJsonResponseException ?: t
                log.e("Error during sync", mainCause)
                // Drops queued reconnects and observer-triggered runs before a new state and any
                // retry are chosen.
                worker.removeCallbacksAndMessages(null) // cancel all future commands

                if (mainCause is HttpResponseException) {
                    if (mainCause is GoogleJsonResponseException) {
                        // Reports status code, message and response body as a google_drive_error
                        // analytics event.
                        val bundle = Bundle()
                        bundle.putInt("code", mainCause.statusCode)
                        bundle.putString("message", mainCause.statusMessage)
                        bundle.putString("content", mainCause.content)
                        Application.logEvent("google_drive_error", bundle)
                    }
                    // NOT_INITIALIZED makes the retried startSync fetch a new token first. For
                    // example, an expired token causes a 401, the flag turns false, a new token is
                    // fetched and the sync repeats. A second 401 before any successful run only
                    // sets NOT_INITIALIZED.
                    if (mainCause.statusCode == 401) {
                        setSyncState(NOT_INITIALIZED)
                        if (startSyncAfterError) {
                            log.v("Retry sync ... ", false, SYNC_TAG)
                            startSyncAfterError = false
                            startSync()
                        }
                    } else if (mainCause.statusCode == 403) {
                        // Drive storage quota exceeded
                        if (mainCause is GoogleJsonResponseException
                            && mainCause.details != null
                            && mainCause.details.errors != null
                            && mainCause.details.errors.size > 0
                            && "storageQuotaExceeded" == mainCause.details.errors[0].reason)
                            setSyncState(NO_FREE_SPACE_ERROR)
                        else
                            setSyncState(UNKNOWN_ERROR)
                    } else
                        setSyncState(UNKNOWN_ERROR)
                } else if (mainCause is IOException
                        || mainCause.cause is IOException) {
                    setSyncState(NO_NETWORK)
                    scheduleReconnect()
                } else setSyncState(UNKNOWN_ERROR)
            }

            // Sits after the catch, so the completion time is logged whenever the sync steps
            // started, even if they failed. startTime is non-null here because this runnable set
            // it if it was null.
            if (printTimeFlag) {
                val stringTime = DurationFormatUtils.formatDuration(SystemClock.elapsedRealtime() - startTime!!, DURATION_TIME_FORMAT)
                log.i("Synchronization completed. Time: $stringTime", true, SYNC_TAG)
                startTime = null
                printTimeFlag = false
            }
        }
    }

    /**
     * Before the first sync is marked done, every ENTRY file in the listing is loaded along with
     * its attachments. Afterwards only the Drive changes feed is read. setFirstSyncDone runs only
     * after all tasks succeed, so a failure repeats the full load next time, and entries already
     * at the same version are then skipped.
     */
    private fun downloadEntries() {
        val user = dao.getUser()!!
        if (user.firstSyncDone) {
            handleChanges()
        } else {
            val stopWatch = SystemClock.elapsedRealtime()

            val systemFiles = driveApi.listFiles()
            log.i("Step 2.5: First data sync. Load all entries and attachments (${systemFiles.size}) ", false, SYNC_TAG)
            // Maps cloud file id to listing metadata, so each attachment can be checked against
            // the listing before it is downloaded.
            val filesMap = systemFiles.associateBy { it.fileId } // cloudId to systemFile
            val tasks = mutableListOf<Callable<Unit>>()
            for (file in systemFiles) {
                // Only ENTRY files get tasks; attachment files are fetched through the entries
                // that reference them.
                when (file.fileType) {
                    FileType.ENTRY ->
                        tasks.add(Callable {
                            val localEntry = dao.getDiaryEntryBase(file.fileId)
                            val localVersion = localEntry?.version
                            val remoteVersion = file.version
                            // A local version equal to the listing version is skipped; an absent
                            // or different one is downloaded. For example, local 3 and remote 5
                            // first removes the local entry and its attachments, while local 5 and
                            // remote 3 downloads without removing anything.
                            if (localVersion == null || localVersion != remoteVersion) {
                                if (localVersion != null && localVersion < file.version) {
                                    // todo test it
                                    log.w("There is newer version of the entry " + file.fileId + " ")
                                    dao.removeEntryWithAttachments(file.fileId) // will be downloaded again
                                }
                                val rawEntryData = driveApi.getFileContent(file.fileId)
                                log.v("Diary entry ${file.fileId} has been loaded. Version: ${file.version}", false, SYNC_TAG)
                                val diaryEntry = objectMapper.readerFor(DiaryEntry::class.java).readValue<DiaryEntry>(rawEntryData)
                                // Version, synced flag and cloud id come from the listing and this
                                // sync, not from the downloaded JSON.
                                diaryEntry.version = file.version
                                diaryEntry.syncNeeded = false
                                diaryEntry.fileId = file.fileId
                                // For an entry whose format is newer than this code understands,
                                // the raw JSON is kept in rawData next to the parsed fields.
                                if (diaryEntry.format > DiaryEntry.CURRENT_FORMAT) {
                                    log.w("Entry ${file.fileId} has a newer format", false, SYNC_TAG)
                                    diaryEntry.rawData = rawEntryData
                                }
                                // An explicit iterator allows attachments that cannot be fetched
                                // to be removed from the entry while looping.
                                val diaryAttachmentIterator = diaryEntry.attachments.iterator()
                                var needToFixMainFile = false
                                while (diaryAttachmentIterator.hasNext()) {
                                    val attachment = diaryAttachmentIterator.next()
                                    val directory = this.getDirectoryByType(attachment.type)
                                    val uuid = attachment.fileId!!
                                    val systemFile = filesMap.get(uuid)
                                    // An attachment id absent from the listing is dropped from the
                                    // entry; if it was the main image, a replacement is chosen
                                    // after the loop.
                                    if (systemFile == null) {
                                        log.e("Attachment $attachment is missing in the cloud. Diary entry (${diaryEntry.fileId}) will be edited", true)
                                        diaryAttachmentIterator.remove()
                                        if (attachment.isMainImage) needToFixMainFile = true
                                    } else {
                                        // The local file takes the name from the cloud listing and
                                        // goes into the voice folder or the image folder,
                                        // depending on the attachment type.
                                        val localFile = File(directory, systemFile.fileName)
                                        val t0w = SystemClock.elapsedRealtime()
                                        try {
                                            driveApi.downloadFile(localFile, uuid)
                                        } catch (e: GoogleJsonResponseException) {
                                            if (e.statusCode != 404)
                                                throw e
                                            else {
                                                log.e("Can't download attachment $uuid for entry ${file.fileId} (file not found). It will be removed!", e)
                                                diaryAttachmentIterator.remove()
                                                if (attachment.isMainImage) needToFixMainFile = true
                                            }
                                        } catch (e: HttpResponseException) {
                                            if (e.statusCode != 416) {
                                                throw e
                                            } else {
                                                // file is empty
                                                log.e("Can't download attachment $uuid for entry ${file.fileId}. (file is empty). It will be removed!", e)
                                                diaryAttachmentIterator.remove()
                                                if (attachment.isMainImage) needToFixMainFile = true
                                            }
                                        }
                                        val wt = DurationFormatUtils.formatDuration(SystemClock.elapsedRealtime() - t0w, DURATION_TIME_FORMAT)
                                        log.v("Attachment ${attachment.fileId} has been loaded for $wt Size: ${localFile.length().readableFileSize()}", false, SYNC_TAG)
                                        attachment.path = localFile.absolutePath
                                        if (attachment.isMainImage) {
                                            diaryEntry.mainAttachmentType = attachment.type
                                            diaryEntry.mainImage = attachment.path
                                        }
                                    }
                                }
                                // Replacement main image: the first remaining IMAGE or VIDEO
                                // attachment; if there is none, mainImage stays cleared.
                                if (needToFixMainFile) {
                                    diaryEntry.mainImage = ""
                                    for (attachment in diaryEntry.attachments) {
                                        if (attachment.type == AttachmentType.IMAGE || attachment.type == AttachmentType.VIDEO) {
                                            diaryEntry.mainImage = attachment.path
                                            diaryEntry.mainAttachmentType = attachment.type
                                            break
                                        }
                                    }
                                }
                                dao.saveEntryAndAttachmentsSync(diaryEntry, diaryEntry.attachments)
                            } else {
                                // todo test it
                                log.d("The entry ${file.fileId} is already loaded. Skip", false, SYNC_TAG)
                            }
                        })
                    else -> {
                    }
                }
            }
            // Blocks until every entry task ends; the first failure is rethrown before
            // setFirstSyncDone.
            val futures = executor.invokeAll(tasks)
            for (future in futures) future.get()

            dao.setFirstSyncDone()
            val stringTime = DurationFormatUtils.formatDuration(SystemClock.elapsedRealtime() - stopWatch, DURATION_TIME_FORMAT)
            log.i("First data sync completed for $stringTime", false, SYNC_TAG)

            handleChanges()
        }
    }

    /**
     * VOICE attachments go to the voice folder; every other type goes to the image folder.
     */
    private fun getDirectoryByType(attachmentType: AttachmentType): File {
        return when (attachmentType) {
            AttachmentType.VOICE -> context.getVoiceFolder()
            else -> context.getImageFolder()
        }
    }

    /**
     * Starts from the stored page token. The callback receives a new token and a batch of changes,
     * handles the batch in parallel and saves the token only after every task in it succeeds, so a
     * failed batch is read again on the next run. The run then ends in IDLE with monitoring
     * restarted.
     */
    private fun handleChanges() {
        log.i("Step 3: Handle changes", false, SYNC_TAG)
        val user = dao.getUser()!!
        val startPageToken = user.pageToken
        driveApi.getChanges(startPageToken) { pageToken, driveChanges ->
            val tasks = mutableListOf<Callable<Unit>>()
            log.i("New bundle! " + driveChanges.size + " newPageToken: " + pageToken)
            for (change in driveChanges) {
                log.v("Try to handle the change: $change")
                // A deleted file removes the local entry and its attachments by cloud id; a file
                // whose name maps to ENTRY is loaded; all other changes are ignored.
                if (change.type == ChangeType.FILE_DELETED) {
                    tasks.add(Callable { dao.removeEntryWithAttachments(change.fileId) })
                } else if (FileType.getByName(change.fileName) == FileType.ENTRY) {
                    tasks.add(Callable { loadEntry(change) })
                }
            }
            val futures = executor.invokeAll(tasks)
            for (future in futures) future.get()
            dao.savePageToken(pageToken)
        }
        // This SYNCING to IDLE transition is the one that stores the last sync time and re-arms
        // the 401 retry.
        setSyncState(IDLE)
        // observeForever must be called on the main thread, so monitoring is restarted through the
        // main handler.
        handler.post { this.startEntryMonitoring() }
    }

    /**
     * Reconciles one changed entry file. A known cloud id updates the existing row and its
     * attachments; an unknown one creates a new entry from the downloaded JSON.
     */
    private fun loadEntry(driveChange: DriveChange) {
        val existedEntry = dao.getDiaryEntryBase(driveChange.fileId)

        if (existedEntry != null) { // update locally
            // Matching versions mean this version is already stored locally, so no download is
            // needed.
            if (existedEntry.version == driveChange.version) {
                log.i("The same entry " + existedEntry.fileId + " already exists. Skip it!", false, SYNC_TAG)
                return
            }

            val cloudEntryFile = driveApi.getFileContent(driveChange.fileId)
            val entry = objectMapper.readerFor(DiaryEntry::class.java).readValue<DiaryEntry>(cloudEntryFile)
            entry.syncNeeded = false
            entry.fileId = driveChange.fileId
            entry.version = driveChange.version
            // Keeping the local row id makes the save replace the existing row instead of adding a
            // second one.
            entry.id = existedEntry.id

            if (entry.format > DiaryEntry.CURRENT_FORMAT) {
                log.w("Entry " + driveChange.fileId + " has a newer format", false, SYNC_TAG)
                entry.rawData = cloudEntryFile
            }

            // local attachments that are no longer referenced by the cloud entry
            val attachmentsToDelete = mutableListOf<DiaryAttachment>()
            // Only attachments that have a cloud id can be scheduled for deletion. For example,
            // with local a, b and an unuploaded c, and a cloud list holding only a, just b is
            // removed.
            val existedAttachments = this.dao.getAttachments(existedEntry.id!!)
            for (existedAttachment in existedAttachments) {
                if (existedAttachment.fileId != null) {
                    var needToRemove = true
                    for (changedAttachment in entry.attachments) {
                        if (changedAttachment.fileId == existedAttachment.fileId) needToRemove = false
                    }
                    if (needToRemove) attachmentsToDelete.add(existedAttachment)
                }
            }

            var needToFixMainFile = false
            for (attachment in entry.attachments) {
                val uuid = attachment.fileId!!
                // An attachment already known locally by cloud id reuses its stored path; an
                // unknown one is downloaded into its type's folder.
                val existedAttachment = dao.getAttachment(uuid)
                if (existedAttachment == null) {
                    val directory = this.getDirectoryByType(attachment.type)
                    try {
                        attachment.path = driveApi.downloadFileToDir(directory, uuid).absolutePath
                    } catch (e: GoogleJsonResponseException) {
                        // On 404 or 416 the path is left unset, so the removeAll below drops the
                        // attachment.
                        if (e.statusCode != 404)
                            throw e
                        else {
                            log.e("Can't download attachment for entry ${driveChange.fileId}. It will be removed!", e)
                        }
                    } catch (e: HttpResponseException) {
                        if (e.statusCode != 416) {
                            throw e
                        } else {
                            // file is empty
                            log.e("Can't download attachment $uuid for entry ${driveChange.fileId}. (file is empty). It will be removed!", e)
                        }
                    }
                } else {
                    attachment.path = existedAttachment.path // get current path from DB
                }

                // The main image is taken from this attachment only if it has a path; otherwise a
                // replacement is chosen after the loop.
                if (attachment.isMainImage) {
                    if (attachment.path.isNotEmpty()) {
                        entry.mainImage = attachment.path
                        entry.mainAttachmentType = attachment.type
                    } else {
                        needToFixMainFile = true
                    }
                }
            }

            entry.attachments.removeAll { attachment -> attachment.path.isEmpty() }

            if (needToFixMainFile) {
                entry.mainImage = ""
                for (attachment in entry.attachments) {
                    if (attachment.type == AttachmentType.IMAGE || attachment.type == AttachmentType.VIDEO) {
                        entry.mainImage = attachment.path
                        entry.mainAttachmentType = attachment.type
                        break
                    }
                }
            }

            dao.saveEntryAndAttachmentsSync(entry, entry.attachments, true)

            // Files of dropped attachments are deleted only after the entry is saved; a failed
            // delete is logged and does not stop the sync.
            for (attachment in attachmentsToDelete) {
                val deleted = File(attachment.path).delete()
                log.i("Attachment ${attachment.fileId} has been deleted from client($deleted) ")
            }
            // todo move all disk operations to background thread!
        } else { // create new one
            // New entry: same download and attachment handling as the update path, but every
            // attachment is downloaded, since none can exist locally yet.
            val cloudEntryFile = driveApi.getFileContent(driveChange.fileId)
            val diaryEntry = objectMapper.readerFor(DiaryEntry::class.java).readValue<DiaryEntry>(cloudEntryFile)
            diaryEntry.syncNeeded = false
            diaryEntry.fileId = driveChange.fileId
            if (diaryEntry.format > DiaryEntry.CURRENT_FORMAT) {
                log.w("Entry " + driveChange.fileId + " has a newer format", false, SYNC_TAG)
                diaryEntry.rawData = cloudEntryFile
            }

            var needToFixMainFile = false
            // Each attachment is downloaded; 404 and 416 leave its path unset, and any other HTTP
            // error fails the task.
            for (attachment in diaryEntry.attachments) {
                val directory = this.getDirectoryByType(attachment.type)
                try {
                    attachment.path = driveApi.downloadFileToDir(directory, attachment.fileId!!).absolutePath
                } catch (e: GoogleJsonResponseException) {
                    if (e.statusCode != 404)
                        throw e
                    else {
                        log.e("Can't download attachment ${attachment.fileId} for entry ${driveChange.fileId}. It will be removed!", e)
                    }
                } catch (e: HttpResponseException) {
                    if (e.statusCode != 416) {
                        throw e
                    } else {
                        // file is empty
                        log.e("Can't download attachment ${attachment.fileId} for entry ${driveChange.fileId}. (file is empty). It will be removed!", e)
                    }
                }
                if (attachment.isMainImage) {
                    if (attachment.path.isNotEmpty()) {
                        diaryEntry.mainImage = attachment.path
                        diaryEntry.mainAttachmentType = attachment.type
                    } else {
                        needToFixMainFile = true
                    }
                }
            }
            // Attachments whose downloads failed are dropped before the main image is checked and
            // before the entry is saved.
            diaryEntry.attachments.removeAll { attachment -> attachment.path.isEmpty() }

            if (needToFixMainFile) {
                diaryEntry.mainImage = ""
                for (attachment in diaryEntry.attachments) {
                    if (attachment.type == AttachmentType.IMAGE || attachment.type == AttachmentType.VIDEO) {
                        diaryEntry.mainImage = attachment.path
                        diaryEntry.mainAttachmentType = attachment.type
                        break
                    }
                }
            }

            this.dao.saveEntryAndAttachmentsSync(diaryEntry, diaryEntry.attachments)

            // todo move all disk operations to background thread!
        }
    }

    private fun removeFilesFromCloud() {
        // Marks that the sync steps really started, so startSync logs the run's duration at the
        // end.
        printTimeFlag = true
        log.i("Step 1: Remove files from cloud", false, SYNC_TAG)
        val user = dao.getUser()

        if (user == null) {
            setSyncState(NO_USER)
            log.e("Can't start sync! The user is null")
            return
        }
        setSyncState(SYNCING)

        // initiate startPageToken
        if (user.pageToken.isEmpty()) {
            val newStartPageToken = driveApi.getStartPageToken()
            dao.savePageToken(newStartPageToken)
            log.d("startPageToken ($newStartPageToken) has been saved")
        }
        // Detaching observers during the run stops database writes made by this sync from queuing
        // more runs; clearing the queue drops any that were already posted.
        handler.post { stopEntryMonitoring() }
        worker.removeCallbacksAndMessages(null)
        removeFilesFromCloudInternal(dao.getEntriesToBeDeleted())
        uploadEntries()
    }

    /**
     * For each queued deletion, the entry file is removed first and then its attachment files,
     * treating 404 as already gone. The pending record is deleted only after every removal
     * succeeds, so any other error keeps it for the next sync.
     */
    private fun removeFilesFromCloudInternal(entriesToBeDeleted: List<EntryToBeDeleted>) {
        log.d("Files to be deleted from cloud: ${entriesToBeDeleted.size}", true)
        val tasks = mutableListOf<Callable<Unit>>()
        for (entryToBeDeleted in entriesToBeDeleted) {
            tasks.add(Callable {
                log.d("Try to remove entry file ${entryToBeDeleted.fileId} from cloud.", false, SYNC_TAG)
                try {
                    driveApi.removeFile(entryToBeDeleted.fileId)
                } catch (e: GoogleJsonResponseException) {
                    if (e.statusCode != 404)
                        throw e
                    else {
                        log.w("Entry file ${entryToBeDeleted.fileId} already removed from cloud", false, SYNC_TAG)
                    }
                }
                for (attachmentId in entryToBeDeleted.attachments) {
                    log.d("Try to remove attachment file $attachmentId from cloud.", false, SYNC_TAG)
                    try {
                        driveApi.removeFile(attachmentId)
                    } catch (e: GoogleJsonResponseException) {
                        if (e.statusCode != 404)
                            throw e
                        else {
                            log.w("Attachment file is $attachmentId already removed from cloud", true, SYNC_TAG)
                        }
                    }
                }

                dao.delete(entryToBeDeleted)
            })
        }
        val futures = executor.invokeAll(tasks)
        for (future in futures) future.get()
    }

    /**
     * Posts startSync 5000 ms later on the worker; a later removeCallbacksAndMessages on the
     * worker drops it.
     */
    private fun scheduleReconnect() {
        log.e("No network. Next sync attempt at: " + Date(System.currentTimeMillis() + 5000), false, SYNC_TAG)
        worker.postDelayed({ startSync() }, 5000)
    }

    /**
     * Does nothing if the state is unchanged. Only SYNCING to IDLE stamps a new last sync time in
     * the DAO and in userSyncState and re-arms the 401 retry. Every other change republishes the
     * previous time with the new state.
     */
    private fun setSyncState(newVal: SyncState) {
        if (newVal != syncState) {
            log.v("SyncState changed $syncState -> $newVal", false, SYNC_TAG)
            if (syncState == SYNCING && newVal == IDLE) {
                startSyncAfterError = true
                val currentTimeMillis = System.currentTimeMillis()
                dao.setLastSyncTime(currentTimeMillis)
                userSyncState.postValue(UserSyncState(newVal, currentTimeMillis))
            } else {
                val time = userSyncState.value!!.lastSyncTime
                userSyncState.postValue(UserSyncState(newVal, time))
            }
            syncState = newVal
        }
    }

    /**
     * observeForever delivers the current value on registration, so restarting monitoring after
     * IDLE starts another sync at once if unsynced entries piled up during the run.
     */
    private val addEntryObserver = Observer<Int> {
        worker.post {
            if (it > 0) {
                startSync()
            }
        }
    }

    /**
     * Same trigger for pending remote deletions; a count of 0 posts a runnable that does nothing.
     */
    private val removeEntryObserver = Observer<Int> {
        worker.post {
            if (it > 0) {
                startSync()
            }
        }
    }

    private fun startEntryMonitoring() {
        notSyncedEntriesNumber.observeForever(addEntryObserver)
        entriesToBeDeletedNumber.observeForever(removeEntryObserver)
        log.d("Entry monitoring started", false, SYNC_TAG)
    }

    private fun stopEntryMonitoring() {
        notSyncedEntriesNumber.removeObserver(addEntryObserver)
        entriesToBeDeletedNumber.removeObserver(removeEntryObserver)
        log.d("Entry monitoring stopped", false, SYNC_TAG)
    }

    /**
     * Download always follows the upload step, even when nothing needed uploading.
     */
    private fun uploadEntries() {
        log.i("Step 2: Upload entries to cloud", false, SYNC_TAG)
        val entries = dao.getNotSyncedEntries()
        if (entries.isEmpty()) {
            log.i("No data for upload", false, SYNC_TAG)
        } else {
            uploadEntriesInternal(entries)
        }
        downloadEntries()
    }

    /**
     * Each entry becomes one pool task. The task uploads attachments that have no cloud id,
     * serializes the entry with its attachments and locations, and then either creates a new Drive
     * file or updates the existing one. invokeAll and get() make the first failure fail the whole
     * step.
     */
    private fun uploadEntriesInternal(fullEntries: List<DiaryEntryWithAttachments>) {
        val stopWatch = SystemClock.elapsedRealtime()
        log.i("Entries to be uploaded: ${fullEntries.size}", false, SYNC_TAG)
        val tasks = ArrayList<Callable<Unit>>()

        for (fullEntry in fullEntries) {
            tasks.add(Callable {
                for (attachment in fullEntry.attachments) {
                    // The new cloud id is stored in the DAO and on the object, so the JSON written
                    // below carries it.
                    if (attachment.fileId == null) { // upload
                        val t0w = SystemClock.elapsedRealtime()
                        val sourceFile = File(attachment.path)
                        val fileId = driveApi.uploadFile(File(attachment.path), attachment.type.toString())
                        dao.setAttachmentFileId(attachment.id!!, fileId)
                        attachment.fileId = fileId
                        val wt = DurationFormatUtils.formatDuration(SystemClock.elapsedRealtime() - t0w, DURATION_TIME_FORMAT)
                        log.i("File ${sourceFile.name} uploaded for $wt. Size: ${sourceFile.length().readableFileSize()}", false, SYNC_TAG)
                    }
                    fullEntry.diaryEntry.attachments.add(attachment)
                }
                fullEntry.diaryEntry.locations = fullEntry.locations.toMutableList()

                val json = objectMapper.writeValueAsString(fullEntry.diaryEntry)
                val pSize = json.length.toLong().readableFileSize()
                val tDiff = SystemClock.elapsedRealtime()
                // A missing cloud id means the entry was never uploaded; the created file's id is
                // then stored on the local row.
                if (fullEntry.diaryEntry.fileId == null) { // create new
                    fullEntry.diaryEntry.attachments = fullEntry.attachments.toMutableList()
                    val fileId = driveApi.createDiaryFile(json)
                    dao.setEntryFileId(fullEntry.diaryEntry.id!!, fileId)
                    val wt = DurationFormatUtils.formatDuration(SystemClock.elapsedRealtime() - tDiff, DURATION_TIME_FORMAT)
                    log.i("Diary entry ${fullEntry.diaryEntry.id} uploaded for $wt. Size : ~$pSize", false, SYNC_TAG)
                } else { // update in cloud
                    try {
                        // The version Drive returns is stored with the entry, so a later change
                        // carrying that version is skipped in loadEntry.
                        val newVersion = driveApi.updateDiaryFile(fullEntry.diaryEntry.fileId!!, json)
                        dao.setEntrySynced(fullEntry.diaryEntry.fileId!!, newVersion)
                        val wt = DurationFormatUtils.formatDuration(SystemClock.elapsedRealtime() - tDiff, DURATION_TIME_FORMAT)
                        log.i("Diary entry ${fullEntry.diaryEntry.id} updated for $wt. Size : ~$pSize. New version $newVersion", false, SYNC_TAG)
                    } catch (e: GoogleJsonResponseException) {
                        log.e("Can't update diary entry ${fullEntry.diaryEntry.id}", e)
                        // 404 means the cloud file no longer exists, so the local entry is removed
                        // as well. Other errors are rethrown and end the sync run with an error
                        // state.
                        if (e.statusCode == 404) {
                            log.w("Entry ${fullEntry.diaryEntry.id!!} is missing on server! It will be removed", true, SYNC_TAG)
                            dao.removeEntryWithAttachments(fullEntry.diaryEntry.id!!, true, false)
                        } else throw e
                    }
                }
            })
        }

        val futures = executor.invokeAll(tasks)
        for (future in futures) future.get()
        val stringTime = DurationFormatUtils.formatDuration(SystemClock.elapsedRealtime() - stopWatch, DURATION_TIME_FORMAT)
        log.i("Upload is done! Total time: $stringTime", false, SYNC_TAG)
    }

}
