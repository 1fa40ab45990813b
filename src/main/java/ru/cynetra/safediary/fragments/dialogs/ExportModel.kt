/*
 * Exports every diary entry into a ZIP archive written to a document URI, laid out as a static
 * Bootstrap site: index.html and pages/page-N.html list entry cards twelve per page,
 * entries/<id>.html holds each full entry, and assets/ holds media, previews, fonts, CSS and JS.
 * startExport does the work on a background thread: it copies the bundled CSS/JS, then for each
 * entry writes fonts, thumbnails, attachments and the entry page, then each listing page, and
 * finally the font stylesheet. Progress and the outcome go out through LiveData fields posted from
 * that thread, while cancel sets a volatile flag checked between entries and between buffer
 * writes. savedFontIds spans the export so each font file is zipped once.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.DocumentsContract
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlin.math.max
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.time.DurationFormatUtils
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.FontProvider
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.aztecFromHtml
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.log
import ru.cynetra.safediary.readableFileSize

class ExportModel: ViewModel() {

    private val tag = "[export]"
    /**
     * Written by cancel on the caller's thread and read by the export thread, hence volatile;
     * nothing resets it, so after a cancel any later export in this model stops at its first
     * check.
     */
    @Volatile private var cancelFlag = false
    /**
     * Listing page size: with 25 entries pagesCount is 3, holding 12, 12 and 1 cards.
     */
    private val entriesPerPage = 12
    /**
     * All these LiveData fields are set with setValue in init and in startExport on the calling
     * thread, and posted with postValue from the export thread.
     */
    val state = MutableLiveData<ExportState>()
    val totalEntries = MutableLiveData<Int>()
    val totalEntriesProgress = MutableLiveData<Int>()
    val currentEntryProgress = MutableLiveData<Int>()
    val currentFile = MutableLiveData<String>()
    /**
     * Assigned only when the archive finishes, just before DONE is posted, so an observer reacting
     * to DONE can read it.
     */
    var exportStats:ExportStats? = null
    /**
     * String resource ids for the error text, read after ERROR is posted; an IOException swaps the
     * first id for the out-of-space message.
     */
    var errorMessage: Pair<Int, Int> = Pair(R.string.export_error_msg1, R.string.export_error_msg2)

    private val savedFontIds = mutableSetOf<Int>()

    /**
     * setValue requires the main thread, so the model must be created there.
     */
    init {
        state.value  = ExportState.NOT_STARTED
        totalEntries.value = 0
        totalEntriesProgress.value = 0
        currentEntryProgress.value = 0
        currentFile.value = "N/A"
    }

    /**
     * Thrown from the cancel checks to unwind straight to startExport, whose handler deletes the
     * partly written document.
     */
    private class ExportInterruptedException(): Exception()

    /**
     * Streams a file into the ZIP entry the caller has already opened; the caller closes the entry
     * afterwards. The buffer is a tenth of the file size (clamped), so progress updates about ten
     * times: a 5 MB file gets a 512 KB buffer and reports 10%, 20% and so on.
     */
    private fun copyFileToZip(out:ZipOutputStream, path:String):Unit {
        val start = SystemClock.elapsedRealtime()
        val sourceFile = File(path)
        FileInputStream(sourceFile).use { inputStream ->
            currentFile.postValue(sourceFile.name)
            val srcSize = sourceFile.length()
            val bufferSize = calcBufferSize(srcSize, 10)
            val buffer = ByteArray(bufferSize)
            var bytes = inputStream.read(buffer)
            var progress:Long = 0
            while (bytes >= 0) {
                // Checked before every chunk so cancelling takes effect in the middle of a large
                // video, not only between entries.
                if (cancelFlag) throw ExportInterruptedException()
                out.write(buffer, 0, bytes)
                progress += bytes
                // Percent of the current file: 100 / srcSize * bytes written, e.g. 100/1000 * 300
                // = 30.
                currentEntryProgress.postValue(((100f/srcSize)*progress).toInt())
                bytes = inputStream.read(buffer)
            }
            log.d("File ${sourceFile.name} (${readableFileSize(srcSize)}) has been zipped for ${DurationFormatUtils.formatDurationHMS(SystemClock.elapsedRealtime() - start)} Buffer size: ${readableFileSize(bufferSize.toLong())}")
        }
    }

    /**
     * Grabs one frame of the video, scaled to the displayed width and height, and centre-crops it
     * to 200x200. Any failure (unreadable file, missing frame) is logged and gives null, so
     * callers must skip the preview. The retriever is released in every case.
     */
    @Suppress("DEPRECATION")
    private fun getVideoThumbnail(path:String): Bitmap? {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        return try {
            val bitmap: Bitmap?
            mediaMetadataRetriever.setDataSource(path)
            var width:Int
            var height:Int
            val rotation:Int
            // Missing metadata falls back to 0 for width, height and rotation.
            val videoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toInt() ?: 0
            val videoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toInt() ?: 0
            rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toInt() ?: 0
            // Rotated videos store their size sideways: a portrait clip stored as 1920x1080 with
            // rotation 90 is requested as 1080x1920.
            if (rotation == 90 || rotation == 270) {
                width = videoHeight
                height = videoWidth
            } else {
                width = videoWidth
                height = videoHeight

            }
            // A negative time lets the retriever choose a representative frame instead of one at a
            // fixed position.
            bitmap = mediaMetadataRetriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height)
            ThumbnailUtils.extractThumbnail(bitmap, 200, 200)
        } catch (e: Exception) {
            log.e("Can't create thumbnail for file $path ", e)
            null
        } finally {
            mediaMetadataRetriever.release()
        }
    }

    /**
     * Makes a 200x200 JPEG thumbnail of an image file. It first reads only the bounds to pick a
     * subsampling factor, then decodes the reduced bitmap, turns it upright according to EXIF, and
     * centre-crops it. Returns the JPEG bytes as an in-memory stream that the caller copies into
     * the open ZIP entry.
     */
    private fun resizeImage(path: String):ByteArrayInputStream {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        val exif = ExifInterface(path)
        // Without an orientation tag the default 0 matches no case below, so the bitmap is not
        // rotated; mirrored orientations are not rotated either.
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
        val matrix = Matrix()
        val needRotate = when(orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
                true
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
                true
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(270f)
                true
            }
            else -> false
        }

        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options)
        options.inJustDecodeBounds= false
        val size = max(options.outWidth, options.outHeight)
        // Targets roughly 500 px on the longer side: 4000x3000 gives size 4000 and inSampleSize 8,
        // a decode near 500x375; 900 px gives 1, so the full image is decoded.
        if (size > 500) options.inSampleSize =size/500
        val rawBmp = BitmapFactory.decodeFile(path, options)

        val resultBmp = if (needRotate) {
            // The matrix rotates the whole bitmap with filtering before it is cropped, so the crop
            // is taken from the upright image.
            val rotatedBitmap = Bitmap.createBitmap(rawBmp, 0, 0, rawBmp.width, rawBmp.height, matrix, true)
            ThumbnailUtils.extractThumbnail(rotatedBitmap, 200, 200)
        } else {
            ThumbnailUtils.extractThumbnail(rawBmp, 200, 200)
        }

        return bmpToInputStream(resultBmp)
    }

    /**
     * Compresses the bitmap to JPEG at quality 90 in memory; the 5 KB starting capacity only sizes
     * the first buffer, which grows as needed.
     */
    private fun bmpToInputStream(resultBmp: Bitmap): ByteArrayInputStream {
        val resultBmpOutputStream = ByteArrayOutputStream(5*1024)
        resultBmp.compress(Bitmap.CompressFormat.JPEG, 90, resultBmpOutputStream)
        val result = ByteArrayInputStream(resultBmpOutputStream.toByteArray())
        resultBmpOutputStream.close()

        return result
    }

    // Filters out too large and too small buffers
    private fun calcBufferSize(fileSize:Long, parts:Int=10, maxSize:Int=2 * 1024 * 1024, minSize:Int=8 * 1024):Int {
        // Clamps a tenth of the file size into 8 KB..2 MB: a 50 KB file gets 8 KB, a 1 MB file
        // about 102 KB, and a 100 MB file 2 MB.
        val value = (fileSize / parts).toInt()
        return when {
            value < minSize -> minSize
            value > maxSize -> maxSize
            else -> value
        }
    }

    private fun saveFontIfNeeded(fontId: Int, out:ZipOutputStream):String {
        val font = FontProvider.getFontById(fontId, false)
        val res = StringBuilder()
        // Checks the id of the returned font, not the requested one, so lookups that resolve to
        // the same font are zipped once.
        if (font.id != 0 && font.id != -1 && !savedFontIds.contains(font.id)) {
            savedFontIds.add(font.id)
            val inputStream = Application.instance.resources.openRawResource(font.typeface)
            out.putNextEntry(ZipEntry("assets/fonts/${font.fileName}"))
            inputStream.copyTo(out)

            inputStream.close()
            // The url holds only the file name because diary_fonts.css is written to the same
            // assets/fonts folder as the font files.
            res.append("@font-face {\n")
                .append("  font-family: '${font.name}';\n")
                .append("  font-style: normal;\n")
                .append("  font-weight: 400;\n")
                .append("  src: url('${font.fileName}') format('${font.fontType}');\n")
                .append("}\n")
        }

        return res.toString()
    }

    /**
     * Only raises the flag; the export thread notices it at the next entry or the next buffer
     * chunk and then deletes the partial document.
     */
    fun cancel() {
        cancelFlag = true
        log.w("Attempt to cancel export", true, tag)
    }

    /**
     * Must be called on the main thread because it sets state directly. The work runs on a new
     * thread that writes the archive into the document opened at uri in "w" mode.
     */
    fun startExport(uri:Uri, locale:Locale) {
        val start = SystemClock.elapsedRealtime()
        log.d("Export started. Uri: $uri",true, tag)
        state.value  = ExportState.IN_PROGRESS
        Application.logEvent("diary_export", null)
        thread {
            val app = Application.instance
            var fileDescriptor:ParcelFileDescriptor? = null
            var stream:ZipOutputStream? = null
            try {
                // A null descriptor becomes an exception that falls into the Throwable handler,
                // which posts ERROR.
                fileDescriptor = app.contentResolver.openFileDescriptor(uri, "w") ?: throw Exception("FileDescriptor is null")
                stream = ZipOutputStream(FileOutputStream(fileDescriptor.fileDescriptor))
                // copying static assets
                var inputStream = app.assets.open("export/assets/dist/css/bootstrap.min.css")
                stream.putNextEntry(ZipEntry("assets/dist/css/bootstrap.min.css"))
                inputStream.copyTo(stream)
                stream.closeEntry()
                inputStream.close()
                
                inputStream = app.assets.open("export/assets/dist/js/bootstrap.bundle.min.js")
                stream.putNextEntry(ZipEntry("assets/dist/js/bootstrap.bundle.min.js"))
                inputStream.copyTo(stream)
                stream.closeEntry()
                inputStream.close()

                // loading templates
                var filesInEntries = 0
                // Every entry id is loaded up front; their order sets the order of cards, pages
                // and the previous/next entry links.
                val entryIds = DiaryDatabase.instance.diaryDao().getAllEntryIds()
                // Ceiling division: 25 ids give 2 + 1 = 3 pages, 24 give exactly 2.
                val pagesCount = (entryIds.size / entriesPerPage) + (if (entryIds.size % entriesPerPage > 0)  1 else 0)
                // Both formats use the passed locale, so month names follow it.
                val hrTimeFormat = SimpleDateFormat("H:mm", locale)
                val hrPostFormat = SimpleDateFormat("d MMMM yyyy", locale)

                // Templates are read whole into strings; their placeholders are filled by plain
                // string replacement below.
                val entryTemplate = app.assets.open("export/single_entry_template.html")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                val pageTemplate = app.assets.open("export/entries_page_template.html")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                val cardTemplate = app.assets.open("export/entry_preview_template.html")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }

                log.d("Entries number: ${entryIds.size} Pages: $pagesCount", true, tag)
                totalEntries.postValue(entryIds.size)
                val entryCardsAccumulator = StringBuilder()
                // Collects @font-face blocks from all pages; it is written once, after the last
                // page.
                val fontCssAccumulator = StringBuilder(" /* SafeDiary fonts */\n")
                for (page in 0 until pagesCount) {
                    val firstEntryIndex = page * entriesPerPage
                    // Clamped for the last page: with 25 entries, page 2 starts and ends at index
                    // 24.
                    val lastEntryIndex = (firstEntryIndex + entriesPerPage - 1).coerceAtMost(entryIds.size-1)
                    // The card buffer is reused across pages and emptied here so each page holds
                    // only its own cards.
                    entryCardsAccumulator.setLength(0)

                    log.i(">>> Page $page. Entries $firstEntryIndex .. $lastEntryIndex")
                    // Both page links start disabled and are replaced after the entry loop when a
                    // neighbouring page exists.
                    var nextPageLink = "<li class=\"page-item disabled\"> <a class=\"page-link\" href=\"#\" tabindex=\"-1\" aria-disabled=\"true\">Next</a></li>"
                    var prevPageLink = "<li class=\"page-item disabled\"> <a class=\"page-link\" href=\"#\" tabindex=\"-1\" aria-disabled=\"true\">Previous</a></li>"
                    for (entryIndex in firstEntryIndex .. lastEntryIndex) {
                        if (cancelFlag) throw ExportInterruptedException()
                        // One-based count of entries reached, including ones skipped below because
                        // the database returned nothing.
                        totalEntriesProgress.postValue(entryIndex + 1)
                        val entryId = entryIds[entryIndex]
                        log.d("Handling entry $entryIndex [$entryId]")
                        val entryWithAttachments = DiaryDatabase.instance.diaryDao().getWithAttachments(entryId)
                        val entry = entryWithAttachments?.diaryEntry
                        // An entry not found is skipped: it gets neither a card nor a page.
                        if (entryWithAttachments != null && entry != null) {
                            // --- saving fonts
                            fontCssAccumulator.append(saveFontIfNeeded(entry.fontId, stream))

                            // --- build html fragment for entry content
                            val fontFamily = if (entry.fontId != 0  && entry.fontId != -1 ) {
                                "font-family: '${FontProvider.getFontById(entry.fontId).name}', serif;"
                            } else ""
                            // -1 means no per-entry size, so the global setting applies.
                            val textSizeValue = if (entry.fontSize != -1) entry.fontSize else Settings.fontSize
                            val textStyle = "style=\" $fontFamily font-size: ${textSizeValue}px;\""

                            // Removing duplicate attachments and dropping the ones whose files are missing
                            entry.attachments = entryWithAttachments.attachments.toMutableSet().toMutableList()
                            // Removing through the iterator allows dropping items while walking
                            // the list.
                            val entryAttachments = entry.attachments.iterator()
                            while(entryAttachments.hasNext()) {
                                val attachment = entryAttachments.next()
                                val attachmentFile = File(attachment.path)
                                if (!attachmentFile.exists()) {
                                    log.e("Attachment ${attachment.id} is missing! owner: ${attachment.ownerId} path: $attachmentFile", true, tag)
                                    entryAttachments.remove()
                                }
                            }

                            // If the main image file is gone, the first remaining image or video
                            // takes its place, or the path becomes empty and no preview is made.
                            if (entry.mainImage.isNotEmpty()) {
                                val mainImage = File(entry.mainImage)
                                if (!mainImage.exists()) {
                                    val firstAttachment = entry.attachments.firstOrNull { it.type == AttachmentType.IMAGE || it.type == AttachmentType.VIDEO }
                                    entry.mainImage = firstAttachment?.path ?: ""
                                    firstAttachment?.let { entry.mainAttachmentType = it.type }
                                }
                            }

                            // Entries with raw data get a localized notice as their text; their
                            // tags and attachments are cleared so none of them is exported, while
                            // the main image remains.
                            if (entry.rawData != null) {
                                entry.tags.clear()
                                entry.attachments.clear()
                                entry.text = "<h2>${app.getString(R.string.unsupported_content_title)}</h2><br>" +
                                             "<b>* * *</b>  ${app.getString(R.string.unsupported_content_message)}<b>* * *</b>"
                            }

                            // Builds the tag badges shared by the card and the entry page, or an
                            // empty string when there are no tags.
                            val entryTagsBlock = if (entry.tags.isNotEmpty()) {
                                val tagsBlockContent = StringBuffer()
                                entry.tags.forEach { t ->
                                    tagsBlockContent.append("<a href=\"#\"><span class=\"badge rounded-pill bg-primary\">$t</span></a>\n")
                                }

                                ("\t\t\t  <hr class=\"mt-2 mb-3\"/>\n" +
                                        "\t\t\t  <div class=\"d-flex justify-content-between align-items-center\">\n" +
                                        "                <div >\n" +
                                        "\t\t\t\t\t ENTRY_TAGS" +
                                        "                </div>\n" +
                                        "              </div>")
                                    .replace("ENTRY_TAGS", tagsBlockContent.toString())
                            } else ""

                            // --- main image for index page
                            var entryImageTag = ""
                            if (entry.mainImage.isNotEmpty()) {
                                // index.html sits at the archive root and later pages sit in
                                // pages/, so those pages need "../" to reach entries/.
                                val previewImgTag =  "<img src=\"" + (if (page > 0) "../" else "") + "entries/assets/$entryId/mainImage.jpg\" " +
                                        " style=\"  width: 110px; height: 110px;  margin-left: 10px;\" class=\"rounded \">"
                                // Only image and video main attachments get a preview; any other
                                // type leaves entryImageTag empty.
                                if (entry.mainAttachmentType == AttachmentType.IMAGE) {
                                    val mainImageZipEntry = ZipEntry("entries/assets/$entryId/mainImage.jpg")
                                    stream.putNextEntry(mainImageZipEntry)

                                    resizeImage(entry.mainImage).use {
                                        it.copyTo(stream)
                                    }

                                    stream.closeEntry()
                                    entryImageTag = previewImgTag
                                } else if (entry.mainAttachmentType == AttachmentType.VIDEO) {
                                    val bitmap = getVideoThumbnail(entry.mainImage)
                                    // Without a thumbnail neither the preview file nor the img tag
                                    // is written.
                                    if (bitmap != null) {
                                        val previewZipEntry = ZipEntry("entries/assets/$entryId/mainImage.jpg")
                                        stream.putNextEntry(previewZipEntry)

                                        bmpToInputStream(bitmap).use { inputStream ->
                                            inputStream.copyTo(stream)
                                        }
                                        stream.closeEntry()
                                        entryImageTag = previewImgTag
                                    }
                                }
                            }

                            // --- Dividing entry content by type
                            val audioFiles = ArrayList<String>()
                            val imageFiles = ArrayList<String>()
                            val videoFiles = ArrayList<String>()
                            val files = ArrayList<String>()
                            // Each attachment goes to one list by type; types not matched here are
                            // not exported.
                            entry.attachments.forEach {
                                when (it.type) {
                                    AttachmentType.IMAGE -> imageFiles.add(it.path)
                                    AttachmentType.VIDEO -> videoFiles.add(it.path)
                                    AttachmentType.VOICE -> audioFiles.add(it.path)
                                    AttachmentType.FILE -> files.add(it.path)
                                }
                            }


                            // --- Processing audio files
                            var entryAudioCount = 0
                            val audioContent = StringBuilder()
                            audioFiles.forEach { audioPath->
                                val audioFile = File(audioPath)
                                entryAudioCount++
                                val audioFileName = audioFile.name
                                // Paths inside entries/ match the relative links below, since the
                                // entry page itself lives in entries/.
                                stream.putNextEntry(ZipEntry("entries/assets/$entryId/$audioFileName"))
                                copyFileToZip(stream, audioPath)

                                stream.closeEntry()
                                audioContent.append("<audio preload=\"auto\" controls> <source src=\"assets/$entryId/$audioFileName\" /> " +
                                        " </audio> \n")
                            }
                            val entryAudioContent = if (audioContent.isNotEmpty())
                                "<div class=\"mt-3\">$audioContent</div>\n" else ""

                            // Processing images
                            var entryGalleryImagesCount = 0
                            val imagesContent = StringBuilder()
                            val imgTemplate = "<div class=\"col-lg-3 col-md-5 col-6\">\n" +
                                    "      <a href=\"MEDIA_PATH\" class=\"d-block mb-4 h-100\">\n" +
                                    "            <img class=\"img-fluid img-thumbnail\" src=\"PREVIEW_PATH\" alt=\"\">\n" +
                                    "          </a>\n" +
                                    "    </div>\n"

                            // Each image is written twice: a 200x200 preview under preview/ and
                            // the original file.
                            imageFiles.forEach { imagePath->
                                entryGalleryImagesCount++
                                val source = File(imagePath)
                                val imageFileName = source.name
                                // The preview is always named .jpg because resizeImage writes JPEG
                                // whatever the source format.
                                val previewFileName = File(imagePath).nameWithoutExtension + ".jpg"

                                // Writing preview first
                                val previewZipEntry = ZipEntry("entries/assets/$entryId/preview/$previewFileName")
                                stream.putNextEntry(previewZipEntry)

                                resizeImage(imagePath).use {
                                    it.copyTo(stream)
                                }

                                stream.closeEntry()

                                // source image
                                stream.putNextEntry(ZipEntry("entries/assets/$entryId/$imageFileName"))
                                copyFileToZip(stream, imagePath)
                                stream.closeEntry()

                                imagesContent.append(imgTemplate
                                    .replace("MEDIA_PATH", "assets/$entryId/$imageFileName")
                                    .replace("PREVIEW_PATH", "assets/$entryId/preview/$previewFileName")
                                )
                            }

                            // Processing videos
                            videoFiles.forEach { videoPath->
                                val videoFileName = File(videoPath).name
                                val previewFileName = File(videoPath).nameWithoutExtension + ".jpg"

                                val bitmap = getVideoThumbnail(videoPath)
                                // A video whose thumbnail fails is left out entirely: no preview,
                                // no copy, and it is not counted.
                                if (bitmap != null) {
                                    entryGalleryImagesCount++
                                    // Preview first
                                    val previewZipEntry = ZipEntry("entries/assets/$entryId/preview/$previewFileName")
                                    stream.putNextEntry(previewZipEntry)

                                    bmpToInputStream(bitmap).use { inputStream ->
                                        inputStream.copyTo(stream)
                                    }
                                    stream.closeEntry()

                                    // source video
                                    stream.putNextEntry(ZipEntry("entries/assets/$entryId/$videoFileName"))
                                    copyFileToZip(stream, videoPath)
                                    stream.closeEntry()

                                    imagesContent.append(imgTemplate
                                        .replace("MEDIA_PATH", "assets/$entryId/$videoFileName")
                                        .replace("PREVIEW_PATH", "assets/$entryId/preview/$previewFileName")
                                    )
                                }
                            }

                            // -- row text-center
                            val entryGalleryImages = if (imagesContent.isNotEmpty())
                                ("<div class=\"row text-center text-lg-left mt-3 \">\n" +
                                " MEDIA_CONTENT" +
                                " </div>\n").replace("MEDIA_CONTENT", imagesContent.toString())
                            else ""

                            // Converts the HTML text to plain text for the card; it is cut to 200
                            // characters and newlines become <br>.
                            val previewText = aztecFromHtml(entry.text).toString()
                            val datePosted = app.getString(R.string.postTime, hrPostFormat.format(entry.date), hrTimeFormat.format(entry.date))
                            // Appended to the tags block so it lands only in the card; the
                            // stretched-link class makes the whole card clickable.
                            val fullEntryLink = "\n<a href=\"" + (if (page > 0) "../" else "") + "entries/$entryId.html\" class=\"stretched-link\"></a>"
                            // ENTRY_TEXT_STYLE must be replaced before ENTRY_TEXT, which is its
                            // prefix; the other order would leave "_STYLE" behind the inserted
                            // text.
                            val entryCardContent = cardTemplate
                                .replace("ENTRY_TEXT_STYLE", textStyle)
                                .replace("ENTRY_TEXT", StringUtils.abbreviate(previewText, 200).replace("\n", "<br>"))
                                .replace("ENTRY_TAGS_BLOCK", entryTagsBlock + fullEntryLink)
                                .replace("ENTRY_DATE", datePosted)
                                .replace("ENTRY_IMG_PREVIEW", entryImageTag)

                            entryCardsAccumulator.append(entryCardContent)

                            // Entry links use the neighbouring ids in the full list, so they cross
                            // page boundaries; the first and last entries get disabled links.
                            val prevEntryLink =
                                if (entryIndex > 0) "<li class=\"page-item\"> <a class=\"page-link\" href=\"${entryIds[entryIndex-1]}.html\">Previous</a></li>"
                                else "<li class=\"page-item disabled\"> <a class=\"page-link\" href=\"#\" tabindex=\"-1\" aria-disabled=\"true\">Previous</a></li>"

                            val nextEntryLink =
                                if (entryIndex < (entryIds.size - 1)) "<li class=\"page-item\"> <a class=\"page-link\" href=\"${entryIds[entryIndex+1]}.html\">Next</a></li>"
                                else "<li class=\"page-item disabled\"> <a class=\"page-link\" href=\"#\" tabindex=\"-1\" aria-disabled=\"true\">Next</a></li>"

                            // Same placeholder order as the card: the style goes in before the
                            // text. The preview placeholder is blanked because the full page shows
                            // the gallery instead.
                            val singleEntryContent = entryTemplate
                                .replace("ENTRY_TEXT_STYLE", textStyle)
                                .replace("ENTRY_PHOTOS", entryGalleryImages)
                                .replace("ENTRY_AUDIO", entryAudioContent)
                                .replace("ENTRY_DATE", datePosted)
                                .replace("ENTRY_TAGS_BLOCK", entryTagsBlock)
                                .replace("ENTRY_TEXT", entry.text)
                                .replace("ENTRY_NAV", "$prevEntryLink\n$nextEntryLink")
                                .replace("ENTRY_IMG_PREVIEW", "")

                            val entryZipEntry = ZipEntry("entries/$entryId.html")
                            stream.putNextEntry(entryZipEntry)
                            // Kotlin's toByteArray encodes as UTF-8 by default.
                            val singleEntryStream =  ByteArrayInputStream(singleEntryContent.toByteArray())
                            singleEntryStream.use { it.copyTo(stream) }
                            stream.closeEntry()
                            // Counts gallery images, videos that got a thumbnail, and audio files
                            // for the final stats.
                            filesInEntries += entryGalleryImagesCount + entryAudioCount
                        }
                    }
                    
                    // Page 1 is in pages/ and its previous page is the root index, hence
                    // "../index.html"; later pages link to a sibling in pages/.
                    if (page > 0) {
                        val prevPageFileName =  if (page == 1) "../index.html" else "page-${page-1}.html"
                        prevPageLink = "<li class=\"page-item\"> <a class=\"page-link\" href=\"$prevPageFileName\">Previous</a></li>"
                    }

                    // Only the index at the root needs the "pages/" prefix to reach page 1.
                    if (page < (pagesCount -1)) {
                        val prefix =  if (page == 0) "pages/" else ""
                        nextPageLink = "<li class=\"page-item\"> <a class=\"page-link\" href=\"${prefix}page-${page+1}.html\">Next</a></li>"
                    }

                    var pageContent = pageTemplate
                        .replace("ENTRY_CARDS", entryCardsAccumulator.toString())
                        .replace("ENTRY_NAV", "$prevPageLink\n$nextPageLink")
                    val pageFileName: String
                    val fontTag: String
                    if (page > 0) {
                        pageFileName = "pages/page-$page.html"
                        // Pages one folder deeper rewrite the Bootstrap CSS path; this relies on
                        // the template containing exactly "./assets/dist/css/bootstrap.min.css".
                        pageContent = pageContent.replace("./assets/dist/css/bootstrap.min.css", "../assets/dist/css/bootstrap.min.css")
                        fontTag = "<link href=\"../assets/fonts/diary_fonts.css\" rel=\"stylesheet\">"
                    } else {
                        pageFileName = "index.html"
                        fontTag = "<link href=\"assets/fonts/diary_fonts.css\" rel=\"stylesheet\">"
                    }

                    pageContent = pageContent.replace("DIARY_FONT", fontTag)

                    val pageZipEntry = ZipEntry(pageFileName)
                    stream.putNextEntry(pageZipEntry)
                    val pageStream =  ByteArrayInputStream(pageContent.toByteArray())
                    pageStream.use { it.copyTo(stream) }
                    stream.closeEntry() }

                // writing diary font assets
                stream.putNextEntry(ZipEntry("assets/fonts/diary_fonts.css"))
                // Written last because it gathers the @font-face blocks of every entry; with no
                // custom fonts it holds only the header comment.
                val fontCssContent = fontCssAccumulator.toString()
                val fontCssContentStream = ByteArrayInputStream(fontCssContent.toByteArray())
                fontCssContentStream.use { it.copyTo(stream) }
                stream.closeEntry()

                // Closing the ZIP stream first writes all remaining data, so statSize reports the
                // final archive size.
                stream.close()
                val fileSize = fileDescriptor.statSize
                fileDescriptor.close()
                // Stats are the number of entry ids, the counted media files, the elapsed
                // milliseconds and the archive size in bytes.
                exportStats = ExportStats(entryIds.size, filesInEntries, SystemClock.elapsedRealtime()-start, fileSize)
                log.d(exportStats!!.toString(), true, tag)
                state.postValue(ExportState.DONE)
            } catch (e: ExportInterruptedException) {
                // A cancelled export deletes the partially written document.
                log.e("Export has been canceled! ", true, tag)
                DocumentsContract.deleteDocument(app.contentResolver, uri)
            } catch (t: Throwable) {
                // An IOException such as a full disk selects the out-of-space message; other
                // failures keep the current errorMessage.
                if (t is IOException) errorMessage= Pair(R.string.export_error_space, R.string.export_error_msg2)
                state.postValue(ExportState.ERROR)
                log.e("Can't export diary entries", t, true, tag)
                // The partial archive is deleted so no broken file remains at the chosen location.
                DocumentsContract.deleteDocument(app.contentResolver, uri)
            } finally {
                // After success both are already closed; after a failure this releases them, and
                // any error while closing is only logged.
                try {
                    stream?.close()
                    fileDescriptor?.close()
                } catch (e:Throwable)  {
                    log.e("Can't close stream", e, true, tag)
                }
            }
        }
    }
}
