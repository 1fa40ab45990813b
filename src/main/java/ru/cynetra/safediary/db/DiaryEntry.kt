/*
 * Models a diary entry (its text, tags and mood, on top of what DiaryEntryBase holds) and
 * fabricates random entries for testing. createRandomEntries first fills a shared list of capitals
 * from a downloaded JSON array. It then calls createRandomEntry once per entry. Each call may add
 * map locations around one capital, copy images, videos and voice clips from an unpacked media
 * archive into app folders, and pick tags, text, mood and a date within the last six months. The
 * archive is downloaded and unpacked only while Settings.mediaPackLoaded is false. Every network
 * call here blocks the calling thread.
 */
package ru.cynetra.safediary.db

import android.media.MediaMetadataRetriever
import android.os.SystemClock
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.google.android.gms.maps.model.LatLng
import com.masoudss.lib.soundParser.SoundFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.zip.ZipFile
import kotlin.math.min
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink
import org.apache.commons.lang3.RandomStringUtils
import org.apache.commons.lang3.time.DurationFormatUtils
import org.json.JSONArray
import org.json.JSONObject
import ru.cynetra.safediary.APP_DIR_MEDIA
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.fragments.MapMode
import ru.cynetra.safediary.getDateFileName
import ru.cynetra.safediary.log
import ru.cynetra.safediary.readableFileSize

/**
 * With ignoreUnknown, JSON carrying properties this class lacks still deserializes instead of
 * failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DiaryEntry(id: Long?, text: String, date: Long, val tags: MutableList<String>, mainImage: String, mood: Int)
    : DiaryEntryBase(id, date, mainImage, mood, null, 1, true) {
    /**
     * Mutable property seeded from the constructor parameter of the same name.
     */
    var text : String = text

    /**
     * Defaults give empty text, the current time, no tags, no main image and mood 2; Jackson needs
     * a no-argument constructor like this to deserialize.
     */
    constructor() : this(null, "", System.currentTimeMillis(), mutableListOf(), "", 2)

    /**
     * Holds a "Capital, Country" label with its coordinates; toString exists only to make log
     * output readable.
     */
    private class Capital(val name: String, val coordinates: LatLng) {
        override fun toString(): String {
            return "$name : $coordinates"
        }
    }

    companion object {
        val CURRENT_FORMAT = 1

        /**
         * Filled at most once by loadCapitals. createRandomEntry indexes it, so if it stays empty,
         * Random.nextInt(0, 0) throws in the location branch.
         */
        private val capitals = mutableListOf<Capital>()

        /**
         * Companion initialization reads Application.instance, so the application object must
         * exist before this companion is first touched.
         */
        private val availableTags = Application.instance.resources.getStringArray(R.array.test_tags)
        /**
         * Only the number of mood strings is kept; it is the exclusive upper bound for a random
         * mood.
         */
        private val moods = Application.instance.resources.getStringArray(R.array.moods).size
        private val httpClient by lazy { OkHttpClient() }

        /**
         * Keyed by the absolute path of the source clip in the unpacked folder; the value is its
         * frame gains and its duration in milliseconds, reused whenever the same clip is copied
         * again.
         */
        private val soundInfoCache = mutableMapOf<String, Pair<IntArray, Int>>()

        /**
         * Entries get tags and generated text, so each one makes a network request. A count of
         * zero or less yields an empty list, because 1..count is then empty.
         */
        fun createRandomEntries(count: Int, attachImg: Boolean = true, attachVideo: Boolean = true,
                                attachVoice: Boolean = true) : List<DiaryEntry> {
            loadCapitals()

            val result = mutableListOf<DiaryEntry>()

            for (i in 1..count) {
                result.add(createRandomEntry(true, true, attachImg, attachVideo, attachVoice))
                log.d("Random entry $i has been created")
            }

            return result
        }

        /**
         * Copies the whole file through channels with transferTo, replacing whatever outputFile
         * held.
         */
        private fun copyFile(input: File, outputFile: File) {
            val inputStream = FileInputStream(input)
            val outputStream = FileOutputStream(outputFile)
            val inputChannel = inputStream.channel
            val outputChannel = outputStream.channel
            inputChannel.transferTo(0, inputChannel.size(), outputChannel)
            inputStream.close()
            outputStream.close()
        }

        private fun createRandomEntry(addTags: Boolean = true, useGenerator: Boolean = false, attachImg: Boolean = true,
                                      attachVideo: Boolean = true, attachVoice: Boolean = true)
                : DiaryEntry
        {
            val txt = StringBuilder()

            val locations = mutableListOf<DiaryLocation>()

            // Need locations?
            if (Random.nextInt(1,100)>50) {
                // Integers 50..149 divided by ten give a zoom from 5.0 to 14.9.
                val zoom = Random.nextInt(50, 150)/10f
                val capital = capitals[Random.nextInt(0, capitals.size)]

                DiaryLocation(null, -1, capital.name, MapMode.MAP_HYBRID,
                    capital.coordinates.latitude, capital.coordinates.longitude).apply {
                        this.zoom = zoom
                        locations.add(this)
                }

                // Same point as the first location but flagged as camera, so every located entry
                // has at least two locations.
                DiaryLocation(null, -1, capital.name, MapMode.MAP_HYBRID,
                    capital.coordinates.latitude, capital.coordinates.longitude).apply {
                        this.camera = true
                        this.zoom = zoom
                        locations.add(this)
                }

                // Adds 0, 1 or 2 extra points near the capital.
                for (i in 0 until Random.nextInt(0, 3)) {
                    // An offset of up to ±0.005 degrees in each axis moves the point by roughly
                    // half a kilometre at most.
                    val rLat = Random.nextDouble(-0.005, 0.005)
                    val rLon = Random.nextDouble(-0.005, 0.005)

                    DiaryLocation(null, -1, "[RND] ${capital.name}", MapMode.MAP_HYBRID,
                        capital.coordinates.latitude + rLat, capital.coordinates.longitude + rLon).apply {
                            this.zoom = zoom
                            locations.add(this)
                    }
                }
            }

            val attachments = mutableListOf<DiaryAttachment>()
            var mainImage = ""
            var mainImageType = AttachmentType.IMAGE

            // Need media?
            if (Random.nextInt(1,100)>50) {
                val appDir = Application.instance.filesDir
                val mediaDir = File(appDir, APP_DIR_MEDIA).apply {
                    if (!this.exists()) {
                        this.mkdir()
                    }
                }
                val voiceDir = File(appDir, "voice").apply {
                    if (!this.exists()) {
                        this.mkdir()
                    }
                }
                // Unpacked media stays in this folder across calls, so later entries reuse it
                // without downloading again.
                val tmpMedia = File(appDir, "_tmp_files")

                // The flag is set only after unzipping finishes. A failed download throws
                // IOException out of this method and leaves the flag false.
                if (!Settings.mediaPackLoaded && (attachImg || attachVoice || attachVideo)) {
                    val mediaFile = downloadMediaPack()
                    mediaFile.unzip(tmpMedia).also {
                        mediaFile.delete()
                        Settings.mediaPackLoaded = true
                    }
                }

                // list() returns null for a missing folder; orEmpty turns that into an empty list.
                // The lists are mutable so that removeAt never picks the same file twice within
                // one entry. If a count exceeds the files left, nextInt(0, 0) throws.
                val images = File(tmpMedia, "images").list().orEmpty().toMutableList()
                val voice = File(tmpMedia, "voice").list().orEmpty().toMutableList()
                val video = File(tmpMedia, "video").list().orEmpty().toMutableList()

                // Example: totalMedia 7 and maxImages 5 give maxVideos min(3, 2) = 2, so images
                // range 0..5 and videos 0..2. Voice clips are drawn separately as 0..2.
                val totalMedia = Random.nextInt(0, 11)
                val maxImages = Random.nextInt(0, totalMedia + 1)
                val maxVideos = min(3, totalMedia - maxImages)
                val imagesCount = Random.nextInt(0, maxImages + 1)
                val videoCount = Random.nextInt(0, maxVideos + 1)
                val voiceCount = Random.nextInt(0, 3)

                log.w(">>> totalMedia: $totalMedia | maxImages: $maxImages (${imagesCount}) " +
                        "maxVideos: $maxVideos ($videoCount) | voiceCount: $voiceCount")

                if (attachImg) {
                    for (i in 0 until imagesCount) {
                        val inputFile = "images/${images.removeAt(Random.nextInt(0, images.size))}"
                        val file = File(tmpMedia, inputFile)
                        // The loop index prefix keeps the names of files copied within one loop
                        // apart.
                        val outFile = getDateFileName(mediaDir, file.name, "${i}_")
                        copyFile(file, outFile)
                        attachments.add(DiaryAttachment.createImage(outFile.absolutePath, 0))
                    }
                }

                if (attachVideo) {
                    for (i in 0 until videoCount) {
                        val inputFile = "video/${video.removeAt(Random.nextInt(0, video.size))}"
                        val file = File(tmpMedia, inputFile)
                        val outFile = getDateFileName(mediaDir, file.name, "${i}_")
                        copyFile(file, outFile)
                        attachments.add(DiaryAttachment.createVideo(outFile.absolutePath, 0))
                    }
                }

                // Setting up a main image
                attachments.shuffle()
                attachments.firstOrNull()?.also {
                    mainImage = it.path
                    mainImageType = it.type
                    it.isMainImage = true
                }

                if (attachVoice) {
                    for (i in 0 until voiceCount) {
                        val inputFile = "voice/${voice.removeAt(Random.nextInt(0, voice.size))}"
                        val file = File(tmpMedia, inputFile)
                        val outFile = getDateFileName(voiceDir, file.name, "${i}_")
                        copyFile(file, outFile)
                        // On a cache miss, the copied file is decoded with SoundFile and its
                        // duration in milliseconds is read from metadata; the !! checks throw if
                        // either value is missing.
                        var gainsAndDuration = soundInfoCache[file.absolutePath]
                        if (gainsAndDuration == null) {
                            val soundFile = SoundFile.create(outFile.absolutePath, true)!!
                            val metaRetriever = MediaMetadataRetriever()
                            metaRetriever.setDataSource(outFile.absolutePath)
                            val duration = metaRetriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt()
                            // Frees the retriever's native resources once the duration has been
                            // read.
                            metaRetriever.release()
                            val frameGains = soundFile.frameGains!!
                            gainsAndDuration = frameGains to duration
                            soundInfoCache[file.absolutePath] = gainsAndDuration
                        }

                        val (gains, voiceDuration) = gainsAndDuration
                        attachments.add(DiaryAttachment(null, 1, outFile.absolutePath, 0, 0, AttachmentType.VOICE,
                            false, gains, voiceDuration, null))
                    }
                }
            }

            // The list must be mutable because a location tag may be inserted at its front.
            val tags : MutableList<String> = if (addTags) createRandomTags() else ArrayList()

            if (locations.size > 0) {
                // The main location is not counted
                val cnt = locations.size - 1
                val str = if (cnt == 1) "1_location" else "${cnt}_locations"

                tags.add(0, str)
            }

            // Asks the text service for 7 units when the entry has locations and 20 otherwise. A
            // status other than "success" puts a fixed error text in the body instead.
            if (useGenerator) {
                val req = Request.Builder().url(
                    "https://fish-text.ru/get?number=${if (locations.isNotEmpty()) 7 else 20}").build()
                val resp = httpClient.newCall(req).execute()
                val json = JSONObject(resp.body!!.string())
                if (json.optString("status")=="success") {
                    txt.append(json.optString("text"))
                } else {
                    txt.append("Error :(")
                }
            } else {
                // Builds 20..29 random alphanumeric words of 5..9 characters each, each followed
                // by a space.
                val cntWords = Random.nextInt(20, 30)
                for (j in 0 until cntWords) {
                    txt.append(RandomStringUtils.randomAlphanumeric(Random.nextInt(5, 10))).append(' ')
                }
            }

            val now = System.currentTimeMillis()

            // The lower bound is six months before now.
            val randomBoundToYear = GregorianCalendar().apply {
                timeInMillis = now
                add(Calendar.MONTH, -6)
            }.timeInMillis

            // The date falls between that bound (inclusive) and now (exclusive).
            val entryDate = Random.nextLong(randomBoundToYear, now)

            val result = DiaryEntry(null,
                                    txt.toString(),
                                    entryDate,
                                    tags,
                                    mainImage,
                                    Random.nextInt(0, moods))
            result.mainAttachmentType = mainImageType
            result.attachments = attachments
            result.locations = locations

            return result
        }

        /**
         * Makes up to three draws; the set drops repeats, so the result holds 0..3 distinct tags.
         */
        private fun createRandomTags(): MutableList<String> {
            val tagsSet = mutableSetOf<String>()
            for (i in 0 until Random.nextInt(0, 4)) {
                tagsSet.add(availableTags[Random.nextInt(0, availableTags.size)])
            }

            return tagsSet.toMutableList()
        }

        /**
         * An existing media.zip is returned as is. Otherwise the response body is streamed to the
         * file, a non-success HTTP code throws, and a write error deletes the partial file before
         * rethrowing. The caller deletes the archive after unpacking it.
         */
        private fun downloadMediaPack() : File {
            val localFile = File(Application.instance.filesDir, "media.zip")

            // We will use already loaded file
            if (localFile.exists()) {
                return localFile
            }

            log.d("Downloading test media data.... ")
            val start = SystemClock.elapsedRealtime()
            val req = Request.Builder().url("https://files.example/media.zip").build()
            val resp = OkHttpClient().newCall(req).execute()
            localFile.delete()
            resp.use {
                if (!it.isSuccessful) throw IOException("Can't download media pack: HTTP ${it.code}")
                try {
                    localFile.sink().buffer().use { writer -> writer.writeAll(it.body!!.source()) }
                } catch (e: IOException) {
                    localFile.delete()
                    throw e
                }
            }
            log.d("File loaded for ${DurationFormatUtils.formatDuration(SystemClock.elapsedRealtime() - start, "HH:mm:ss.SSS")}")

            return localFile
        }

        private fun loadCapitals() {
            // Returns at once after the first successful load, so the capitals are fetched only
            // once per process.
            if (capitals.isNotEmpty()) return

            log.d("Loading capitals ...")
            val start = SystemClock.elapsedRealtime()
            val req = Request.Builder().url("https://files.example/country-capitals.json").build()
            val resp = httpClient.newCall(req).execute()
            val json = JSONArray(resp.body!!.string())

            for (i in 0..json.length()) {
                // An element that is not an object, or whose coordinates don't parse as numbers,
                // throws; the catch skips it and moves on.
                try {
                    val jo = json.optJSONObject(i)!!
                    val name = jo.optString("CapitalName")
                    val country = jo.optString("CountryName")
                    val lat = jo.optString("CapitalLatitude").toDouble()
                    val lon = jo.optString("CapitalLongitude").toDouble()

                    capitals.add(Capital("$name, $country", LatLng(lat, lon)))
                } catch (e: Exception) {
                    continue
                }
            }

            log.d("Capitals were loaded for ${SystemClock.elapsedRealtime() - start} msec")
        }

        /**
         * Unpacks into `to`, or else into a sibling folder named after the archive without its
         * extension. Directory entries are skipped, and each file's parent folders are created on
         * demand.
         */
        private fun File.unzip(to: File? = null) {
            val targetDir = to ?: File(parentFile, nameWithoutExtension)
            targetDir.mkdirs()
            val targetPath = targetDir.canonicalFile.toPath()

            ZipFile(this).use { zipFile ->
                zipFile.entries().asSequence()
                    .filter { !it.isDirectory }
                    .forEach { entry ->
                        log.d("Unpacking $entry (${readableFileSize(entry.size)}) ... ", tag = "[unzip]")
                        // Canonical paths resolve any ".." parts, so an entry name such as "../x"
                        // that lands outside targetDir is logged and skipped.
                        val entryFile = File(targetDir, entry.name).canonicalFile
                        if (!entryFile.toPath().startsWith(targetPath)) {
                            log.w("Skipping $entry: outside of $targetDir")
                            return@forEach
                        }
                        entryFile.parentFile?.mkdirs()

                        zipFile.getInputStream(entry).use { input ->
                            FileOutputStream(entryFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
            }
        }

        /**
         * Returns a color resource id, not a color value. Moods 0..3 map to their own colors; any
         * other value, including a negative one, maps to mood4.
         */
        fun getMoodColor(mood: Int) : Int {
            return when (mood) {
                0 -> R.color.mood0
                1 -> R.color.mood1
                2 -> R.color.mood2
                3 -> R.color.mood3
                else -> R.color.mood4
            }
        }
    }
}
