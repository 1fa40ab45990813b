/*
 * Wraps a Google Drive client that keeps diary entries and attachments in the app data folder. It
 * creates, updates, lists, downloads and deletes files there, and walks the change feed page by
 * page. setToken builds a single Drive instance from the constructor, and every method shares it;
 * setToken can be called again later to rebuild it. Each network call first takes permits from one
 * shared rate limiter. Entry files get an "entry-" name prefix, which is what FileType uses to
 * tell them from uploads.
 */
package ru.cynetra.safediary.sync

import android.webkit.MimeTypeMap
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.FileContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.DateTime
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.ChangeList
import com.google.common.util.concurrent.RateLimiter
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Locale
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R

class DriveApi(token: String) {

    private val context = Application.instance
    /**
     * Assigned in init through setToken, so it is set before any other method can run; a later
     * setToken call replaces it with a client that uses the new token.
     */
    private lateinit var drive: Drive
    private val APP_DATA_FOLDER = "appDataFolder"
    /**
     * One shared budget of 9 permits per second for all calls on this instance; create and update
     * take 2 permits while reads and deletes take 1, so writes count double.
     */
    private val rateLimiter = RateLimiter.create(9.0)

    init {
        setToken(token)
    }

    private fun getMimeType(file: File): String? {
        val extension = file.extension
        return if (extension.isNotEmpty()) MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
        else "*/*"
    }

    /**
     * Creates a JSON entry file in the app data folder and returns its Drive id, the only field
     * requested back. The name is "entry-" plus the current millis, e.g. "entry-1700000000000",
     * the prefix FileType.getByName keys on.
     */
    fun createDiaryFile(data: String): String {
        val metadata = com.google.api.services.drive.model.File().apply {
            modifiedTime = DateTime(System.currentTimeMillis())
            name = "entry-${System.currentTimeMillis()}"
            parents = listOf(APP_DATA_FOLDER)
        }
        val fileContent = ByteArrayContent("application/json", data.toByteArray())
        rateLimiter.acquire(2)
        val file: com.google.api.services.drive.model.File =
            drive.files().create(metadata, fileContent).setFields("id").execute()
        return file.id
    }

    /**
     * Streams the file's media into filePath, creating or truncating it; the use block closes the
     * stream even when the download throws.
     */
    fun downloadFile(filePath: java.io.File, fileId: String) {
        // Download file
        val outputStream = FileOutputStream(filePath)
        rateLimiter.acquire()
        outputStream.use { drive.files().get(fileId).executeMediaAndDownloadTo(it) }
    }

    /**
     * Fetches the remote name, resolves it under directory and throws IOException before writing
     * anything if the canonical path equals the directory or falls outside it, as "../x" would.
     * The call costs two rate permits: one for metadata and one for the download.
     */
    fun downloadFileToDir(directory: java.io.File, fileId: String): java.io.File {
        rateLimiter.acquire()
        val name = drive.files().get(fileId).execute().name
        val filePath = File(directory, name)
        val base = directory.canonicalFile.toPath()
        val target = filePath.canonicalFile.toPath()
        if (target == base || !target.startsWith(base)) {
            throw IOException("Invalid file name: $name")
        }
        downloadFile(filePath, fileId)
        return filePath
    }

    /**
     * Pages through the change feed from initialPageToken, calling block once per page with that
     * page's changes and the token to resume from after it. For a middle page that token is
     * nextPageToken; on the last page it is newStartPageToken, and the loop ends. With two pages,
     * block gets (next1, page1) and then (newStart, page2).
     */
    fun getChanges(initialPageToken: String, block: (newToken: String, changeList: List<DriveChange>) -> Unit) {
        var token: String? = initialPageToken
        while (token != null) {
            val changeList = mutableListOf<DriveChange>()

            rateLimiter.acquire()
            // Only the fields read below are requested; file/version and file/name are used for
            // changes that are not removals.
            val result: ChangeList = drive.changes().list(token!!)
                .setSpaces(APP_DATA_FOLDER)
                .setPageSize(50)
                .setFields("newStartPageToken, nextPageToken, changes(fileId, removed, file/version, file/name)")
                .execute()

            for (change in result.changes) {
                val changeType =
                    if (change.removed)
                        ChangeType.FILE_DELETED
                    else
                        ChangeType.FILE_ADDED_OR_MODIFIED

                // A removed change keeps only its file id, so its name and version fall back to
                // the DriveChange defaults.
                changeList.add(
                    if (changeType == ChangeType.FILE_ADDED_OR_MODIFIED)
                        DriveChange(
                            changeType,
                            change.fileId,
                            change.file.name,
                            change.file.version.toLong()
                        )
                    else
                        DriveChange(
                            changeType,
                            change.fileId
                        )
                )
            }
            val nextToken = result.nextPageToken
            val newToken = if (nextToken == null) result.newStartPageToken else result.nextPageToken

            // block runs before token advances, so an exception thrown by block stops the walk at
            // this page.
            block(newToken!!, changeList)

            token = nextToken
        }
    }

    /**
     * Buffers the whole file in memory and decodes it with the platform default charset.
     */
    fun getFileContent(id: String): String {
        val outputStream = ByteArrayOutputStream()
        rateLimiter.acquire()
        drive.files().get(id).executeMediaAndDownloadTo(outputStream)
        val text = outputStream.toString(Charset.defaultCharset().name())
        outputStream.close()
        return text
    }

    /**
     * Returns the token for the current end of the change feed, which getChanges can start from.
     */
    fun getStartPageToken(): String {
        rateLimiter.acquire()
        return drive.changes().startPageToken.execute().startPageToken
    }

    /**
     * Collects every app-data file across pages of up to 1000; with firstOnly the page token stays
     * null, so the loop stops after the first page.
     */
    fun listFiles(firstOnly: Boolean = false): List<FileInfo> {
        var pageToken: String? = null
        val result = mutableListOf<FileInfo>()
        do {
            rateLimiter.acquire()
            val response = drive.files().list()
                .setSpaces(APP_DATA_FOLDER)
                .setFields("nextPageToken, files(id, name, version)")
                .setPageSize(1000)
                .setPageToken(pageToken)
                .execute()

            for (file in response.files) {
                result.add(
                    FileInfo(
                        file.id,
                        file.name,
                        FileType.getByName(file.name),
                        file.version.toLong()
                    )
                )
            }
            if (!firstOnly) {
                pageToken = response.nextPageToken
            }
        } while (pageToken != null)

        return result
    }

    fun removeFile(fileId: String) {
        rateLimiter.acquire(1)
        drive.files().delete(fileId).execute()
    }

    fun setToken(token: String) {
        drive = Drive.Builder(
            NetHttpTransport(),
            GsonFactory.getDefaultInstance()
        ) { request ->
            request.headers.authorization = "Bearer $token"
        }.setRootUrl(Firebase.remoteConfig.getString("drive_root_url"))
            .setApplicationName(context.getString(R.string.app_name)).build()
    }

    /**
     * Replaces only the content of an existing file (metadata passed as null) and returns the new
     * version Drive reports.
     */
    fun updateDiaryFile(fileId: String, data: String): Long {
        val fileContent = ByteArrayContent("application/json", data.toByteArray())
        rateLimiter.acquire(2)
        val file = drive.files().update(fileId, null, fileContent).setFields("version").execute()
        return file.version
    }

    /**
     * Uploads a local file named type-millis-originalName, e.g. type "photo" and "a.jpg" give
     * "photo-1700000000000-a.jpg", and returns the new file id.
     */
    fun uploadFile(uploadFilePath: java.io.File, type: String): String {
        val metadata = com.google.api.services.drive.model.File().apply {
            modifiedTime = DateTime(System.currentTimeMillis())
            name = "$type-${System.currentTimeMillis()}-${uploadFilePath.name}"
            parents = listOf(APP_DATA_FOLDER)
        }
        val fileContent = FileContent(getMimeType(uploadFilePath), uploadFilePath)
        rateLimiter.acquire(2)
        val file: com.google.api.services.drive.model.File =
            drive.files().create(metadata, fileContent).setFields("id").execute()
        return file.id
    }
}
