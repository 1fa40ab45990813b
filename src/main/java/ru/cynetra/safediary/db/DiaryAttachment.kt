/*
 * Describes one file attached to a diary entry, stored as a Room row and serialized to JSON with
 * Jackson. The companion factories read the file's metadata when the attachment is made. Image
 * size comes from EXIF or the bitmap header; video size and duration come from
 * MediaMetadataRetriever; voice gets a duration and waveform peaks. Width and height are swapped
 * when the media is turned a quarter turn. Fields marked JsonIgnore stay out of the JSON, and two
 * attachments are equal when their paths match.
 */
package ru.cynetra.safediary.db

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.exifinterface.media.ExifInterface
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.masoudss.lib.WaveformOptions
import ru.cynetra.safediary.log

/**
 * Unknown JSON keys are skipped when reading. isMainImage carries an explicit JSON name so that
 * Jackson does not derive "mainImage" from the Kotlin is-prefixed getter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity(tableName = "attachments")
class DiaryAttachment (
    @JsonIgnore @PrimaryKey var id: Long?,
    @JsonIgnore var ownerId: Long,
    @JsonIgnore var path: String,
    val width: Int,
    val height: Int,
    val type: AttachmentType,
    @field:JsonProperty("isMainImage") var isMainImage: Boolean,
    var peakData: IntArray? = null,
    var duration: Int = 0,
    var fileId: String? = null) {

    /**
     * This is not a constructor parameter, so every instance starts with it false, including one
     * built from JSON.
     */
    @JsonIgnore
    var draft = false

    /**
     * Placeholder values for code that needs to create an instance before setting its properties.
     */
    constructor() : this(null, 0, "", 0, 0, AttachmentType.IMAGE, false, null, 0, null)

    companion object {
        // EXIF tags are tried first. If either is missing (-1), BitmapFactory decodes only the
        // bounds, which reads the header without allocating pixels. A quarter-turn rotation swaps
        // the pair, so a 4000x3000 photo tagged 90 degrees returns (3000, 4000) and isLandscape
        // matches how it is displayed.
        private fun getImageDimension(path: String): Pair<Int, Int> {
            val ei = ExifInterface(path)
            var width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1)
            var height = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1)
            if (width == -1 || height == -1) {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, options)
                width = options.outWidth
                height = options.outHeight
            }

            if (ei.rotationDegrees == 90 || ei.rotationDegrees == 270)
                return Pair(height, width)
            else
                return Pair(width, height)
        }

        // Reads the file on the caller's thread. The result has no id and is not the main image.
        fun createImage(path: String, ownerId: Long): DiaryAttachment {
            val dim = getImageDimension(path)

            return DiaryAttachment(
                id = null,
                ownerId = ownerId,
                path = path,
                width = dim.first,
                height = dim.second,
                type = AttachmentType.IMAGE,
                isMainImage = false,
                peakData = null,
                duration = 0,
                fileId = null)
        }

        fun createVideo(path: String, ownerId: Long): DiaryAttachment {
            // Values parsed before a failure are kept, the rest stay 0
            var width = 0
            var height = 0
            var duration = 0

            var videoRotation: Int

            val mediaMetadataRetriever = MediaMetadataRetriever()
            // Duration is parsed before the dimensions. A non-numeric rotation string leaves
            // everything at 0, while a bad width string still keeps the duration.
            try {
                mediaMetadataRetriever.setDataSource(path)

                val videoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val videoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val videoDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                val videoRotationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                log.d("Raw video info: $videoWidth x $videoHeight " + "rotation=$videoRotationStr")

                // A missing rotation tag counts as 0.
                videoRotation = if (videoRotationStr != null)
                    videoRotationStr.toInt()
                else
                    0
                duration = if (videoDuration != null)
                    videoDuration.toInt()
                else
                    0
                // At 90 or 270 degrees the stored dimensions are swapped, so a 1920x1080 stream
                // with rotation 90 is recorded as 1080 wide and 1920 tall.
                if (videoRotation != 90 && videoRotation != 270) {
                    width = if (videoWidth!= null)
                        videoWidth.toInt()
                    else
                        0
                    height = if (videoHeight != null)
                        videoHeight.toInt()
                    else
                        0
                } else {
                    height = if (videoWidth != null)
                        videoWidth.toInt()
                    else
                        0
                    width = if (videoHeight != null)
                        videoHeight.toInt()
                    else
                        0
                }
            } catch (e: Exception) {
                log.e("Can't parse video file info!", e, true)
            } finally {
                // This runs on success and on failure alike, so the retriever is released whenever
                // the try block was entered.
                mediaMetadataRetriever.release()
            }

            return DiaryAttachment(
                id = null,
                ownerId = ownerId,
                path = path,
                width = width,
                height = height,
                type = AttachmentType.VIDEO,
                isMainImage = false,
                peakData = null,
                duration = duration,
                fileId = null)
        }

        // Unlike the other factories, this one throws. A missing duration raises an exception, and
        // errors from waveform sampling or from the retriever reach the caller. The owner is set
        // to 1, and width and height stay 0.
        @Throws(Exception::class)
        fun createVoice(path: String): DiaryAttachment {
            val peakData = WaveformOptions.getSampleFrom(path, true)

            val mp = MediaMetadataRetriever()
            mp.setDataSource(path)
            // The duration is returned as text in milliseconds and parsed with toInt below.
            val duration = mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            mp.release()

            if (duration != null) {
                return DiaryAttachment(
                    id = null,
                    ownerId = 1,
                    path = path,
                    width = 0,
                    height = 0,
                    type = AttachmentType.VOICE,
                    isMainImage = false,
                    peakData = peakData,
                    duration = duration.toInt(),
                    fileId = null)
            } else {
                throw Exception("Can't extract track duration")
            }
        }
    }

    /**
     * With height 0, any positive width gives Infinity, which counts as landscape; 0x0 gives NaN,
     * which does not. A 1080x1920 video gives 0.5625, so it is portrait, and a square is not
     * landscape.
     */
    @get:JsonIgnore
    val isLandscape get() = (width.toFloat() / height) > 1.0

    override fun toString(): String {
        // FILE takes the else branch.
        return when (type) {
            AttachmentType.IMAGE -> "Image: ${width}x$height isLandscape=$isLandscape"
            AttachmentType.VOICE -> "Voice message. duration=$duration"
            AttachmentType.VIDEO -> "Video ${width}x$height isLandscape=$isLandscape duration=$duration"
            else -> "File"
        }
    }

    /**
     * Equality depends on the path alone; id, owner, size and type are ignored. So a new unsaved
     * attachment equals a stored one with the same path. The javaClass check also rejects
     * subclasses.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as DiaryAttachment

        return path == other.path
    }

    /**
     * Hashes the same field that equals compares, so sets and hash maps stay consistent with
     * equals.
     */
    override fun hashCode(): Int {
        return path.hashCode()
    }
}
