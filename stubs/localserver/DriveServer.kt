// Stand-in for Google Drive v3 (its appDataFolder space) and Google's OAuth token endpoint (not here): the
// served google-api-services-drive and google-api-client reach it at the addresses remote config names.
// Content lives in dir/appDataFolder; metadata, the change log and the tokens live as long as the server.
// Page tokens and file versions are change numbers that go on from the server's start time, so they are
// large as Drive's are. A system property "localserver.driveQuota" (bytes) makes the space fill up.
package localserver

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import java.util.UUID
import java.util.zip.GZIPInputStream

class DriveServer(dir: File) {

    private class DriveFile(val id: String, var name: String, var mimeType: String) {
        var change = 0L
        var removed = false
    }

    private class Upload(val file: DriveFile, val part: File)

    /** Every file ever made, in creation order; removed ones stay to report their removal in changes. */
    private val files = LinkedHashMap<String, DriveFile>()
    private val uploads = HashMap<String, Upload>()
    private val tokens = HashSet<String>()
    private var lastChange = System.currentTimeMillis()
    private val space = File(dir, "appDataFolder").apply { deleteRecursively(); mkdirs() }
    private val partDir = File(dir, "uploads").apply { deleteRecursively(); mkdirs() }
    private val quota = System.getProperty("localserver.driveQuota")?.toLong() ?: Long.MAX_VALUE
    private val gson = Gson()

    fun register(server: HttpServer) {
        for (path in listOf("/token", "/drive/v3/", "/download/drive/v3/", "/upload/drive/v3/")) {
            server.createContext(path) { ex -> try { handle(ex) } finally { ex.close() } }
        }
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = form(ex.requestURI.rawQuery)
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        if (path == "/token") return token(ex, form(String(body(ex))))
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) {
            return error(ex, 401, "authError", "Invalid Credentials")
        }
        val parts = path.substringAfter("/v3/").split("/")
        val file = parts.getOrNull(1)?.let { files[it] }?.takeIf { !it.removed }
        if (parts[0] == "files" && parts.size == 2 && file == null && query["upload_id"] == null) return error(ex, 404, "notFound", "File not found: ${parts[1]}.")
        // Under /drive/v3/files only list, get, download and delete are served, so a metadata-only
        // create or update gets 400 here, where Drive serves both.
        when {
            path.startsWith("/upload/") && query["upload_id"] != null -> receive(ex, query["upload_id"]!!)
            // Any upload request without upload_id starts a resumable session, whatever its
            // uploadType; Drive also takes media and multipart uploads in a single request.
            path.startsWith("/upload/") -> startUpload(ex, file)
            parts == listOf("files") && method == "GET" -> list(ex, query)
            parts[0] == "files" && method == "DELETE" -> {
                File(space, file!!.id).delete()
                changed(file).removed = true
                send(ex, 204, null)
            }
            parts[0] == "files" && query["alt"] == "media" -> download(ex, file!!)
            parts[0] == "files" && method == "GET" -> send(ex, 200, meta(file!!))
            parts == listOf("changes", "startPageToken") -> send(ex, 200, mapOf("startPageToken" to "${lastChange + 1}"))
            parts == listOf("changes") -> changes(ex, query)
            else -> error(ex, 400, "badRequest", "Not served here: $method $path")
        }
    }

    /** Exchanges an authorization code for an access token. */
    private fun token(ex: HttpExchange, params: Map<String, String>) {
        // Any non-empty code is accepted unchecked, and only this grant is served; Google's
        // endpoint also takes refresh_token grants and its tokens lapse after expires_in, while
        // these last as long as the server.
        if (params["grant_type"] != "authorization_code" || params["code"].isNullOrEmpty()) {
            return send(ex, 400, mapOf("error" to "invalid_grant"))
        }
        val token = UUID.randomUUID().toString()
        tokens += token
        send(ex, 200, mapOf("access_token" to token, "token_type" to "Bearer", "expires_in" to 3599, "scope" to params["scope"]))
    }

    /** Starts a resumable upload: a new file (files.create) or new content for [file] (files.update). */
    private fun startUpload(ex: HttpExchange, file: DriveFile?) {
        val body = String(body(ex))
        val metadata = if (body.isBlank()) null else JsonParser.parseString(body).asJsonObject
        val type = ex.requestHeaders.getFirst("X-Upload-Content-Type") ?: "application/octet-stream"
        val target = file ?: DriveFile(UUID.randomUUID().toString().replace("-", ""), "Untitled", type)
        // Only name is read from the metadata; Drive also takes mimeType and parents from it.
        metadata?.get("name")?.let { target.name = it.asString }
        val id = UUID.randomUUID().toString()
        uploads[id] = Upload(target, File(partDir, id))
        ex.responseHeaders.add("Location", "http://${ex.requestHeaders.getFirst("Host")}${ex.requestURI.path}?uploadType=resumable&upload_id=$id")
        send(ex, 200, null)
    }

    /** Takes one chunk ("Content-Range: bytes a-b/total"); the last one stores the file. */
    private fun receive(ex: HttpExchange, uploadId: String) {
        val upload = uploads[uploadId] ?: return error(ex, 404, "notFound", "Upload not found.")
        // Chunks are appended as they come, without checking the a-b offsets or the multiple of
        // 256 KiB that Drive asks of every chunk but the last.
        upload.part.appendBytes(body(ex))
        val range = ex.requestHeaders.getFirst("Content-Range")?.substringAfter("bytes ")
        val total = range?.substringAfter("/")
        if (total != null && total != "${upload.part.length()}") {
            ex.responseHeaders.add("Range", "bytes=0-${upload.part.length() - 1}")
            return send(ex, 308, null)
        }
        uploads.remove(uploadId)
        val file = upload.file
        val used = space.listFiles()!!.filter { it.name != file.id }.sumOf { it.length() }
        if (used + upload.part.length() > quota) {
            upload.part.delete()
            return error(ex, 403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.")
        }
        upload.part.copyTo(File(space, file.id), true)
        upload.part.delete()
        files[file.id] = changed(file)
        send(ex, 200, meta(file))
    }

    /** The content, or the part a "Range: bytes=a-b" header asks for; an empty file has no range to give. */
    private fun download(ex: HttpExchange, file: DriveFile) {
        val data = File(space, file.id).readBytes()
        val range = ex.requestHeaders.getFirst("Range")?.substringAfter("bytes=")?.split("-") ?: return LocalServer.send(ex, 200, data, file.mimeType)
        val from = range[0].toInt()
        if (from >= data.size) {
            ex.responseHeaders.add("Content-Range", "bytes */${data.size}")
            return send(ex, 416, null)
        }
        val to = minOf(range[1].ifEmpty { "${data.size - 1}" }.toLong(), data.size - 1L).toInt()
        ex.responseHeaders.add("Content-Range", "bytes $from-$to/${data.size}")
        LocalServer.send(ex, 206, data.copyOfRange(from, to + 1), file.mimeType)
    }

    private fun list(ex: HttpExchange, query: Map<String, String>) {
        // q, spaces, orderBy and fields are not read: every live file is listed, in creation
        // order, with all its metadata.
        val all = files.values.filter { !it.removed }
        val from = query["pageToken"]?.toInt() ?: 0
        val to = minOf(all.size, from + (query["pageSize"]?.toInt() ?: 100))
        val page = mutableMapOf<String, Any>("kind" to "drive#fileList", "files" to all.subList(from, to).map(::meta))
        if (to < all.size) page["nextPageToken"] = "$to"
        send(ex, 200, page)
    }

    /** The latest change of each file made at or after the page token, oldest first. */
    private fun changes(ex: HttpExchange, query: Map<String, String>) {
        val since = query["pageToken"]?.toLongOrNull() ?: return error(ex, 400, "invalid", "Invalid pageToken.")
        val all = files.values.filter { it.change >= since }.sortedBy { it.change }
        val page = all.take(query["pageSize"]?.toInt() ?: 100)
        val result = mutableMapOf<String, Any>("kind" to "drive#changeList", "changes" to page.map {
            if (it.removed) mapOf("kind" to "drive#change", "fileId" to it.id, "removed" to true)
            else mapOf("kind" to "drive#change", "fileId" to it.id, "removed" to false, "file" to meta(it))
        })
        if (all.size > page.size) result["nextPageToken"] = "${all[page.size].change}" else result["newStartPageToken"] = "${lastChange + 1}"
        send(ex, 200, result)
    }

    private fun changed(file: DriveFile) = file.apply { change = ++lastChange }

    private fun meta(file: DriveFile) = mapOf("kind" to "drive#file", "id" to file.id, "name" to file.name,
        "mimeType" to file.mimeType, "parents" to listOf("appDataFolder"), "version" to "${file.change}",
        "size" to "${File(space, file.id).length()}")

    private fun error(ex: HttpExchange, code: Int, reason: String, message: String) = send(ex, code, mapOf("error" to
        mapOf("code" to code, "message" to message, "errors" to listOf(mapOf("domain" to "global", "reason" to reason, "message" to message)))))

    private fun send(ex: HttpExchange, code: Int, json: Any?) =
        if (json == null) ex.sendResponseHeaders(code, -1) else LocalServer.send(ex, code, gson.toJson(json).toByteArray(), "application/json; charset=UTF-8")

    private fun body(ex: HttpExchange): ByteArray {
        val input = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(ex.requestBody) else ex.requestBody
        return input.readBytes()
    }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
}
