// Stand-in for com.github.massoudss:waveformSeekBar (not served here): per-frame levels of an audio file, taken
// from its bytes without decoding: each frame of FRAME_BYTES bytes gives the mean absolute byte value (0..128).
package com.masoudss.lib.soundParser

import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.min

class SoundFile private constructor(val frameGains: IntArray?) {

    companion object {
        private const val FRAME_BYTES = 1024

        /** With skipHeader, only the media data ("mdat" box) of an MP4/M4A file is read. Null when no bytes remain. */
        fun create(path: String, skipHeader: Boolean): SoundFile? {
            val bytes = File(path).readBytes()
            val range = (if (skipHeader) mediaData(bytes) else null) ?: bytes.indices
            if (range.isEmpty()) return null
            val frames = (range.last - range.first) / FRAME_BYTES + 1
            val gains = IntArray(frames) { frame ->
                val from = range.first + frame * FRAME_BYTES
                val to = min(range.last + 1, from + FRAME_BYTES)
                var sum = 0L
                for (i in from until to) sum += abs(bytes[i].toInt())
                (sum / (to - from)).toInt()
            }
            return SoundFile(gains)
        }

        private fun mediaData(bytes: ByteArray): IntRange? {
            val buffer = ByteBuffer.wrap(bytes)
            var position = 0L
            while (position + 8 <= bytes.size) {
                val start = position.toInt()
                var size = buffer.getInt(start).toLong() and 0xFFFFFFFFL
                var header = 8
                if (size == 1L && start + 16 <= bytes.size) {
                    size = buffer.getLong(start + 8)
                    header = 16
                } else if (size == 0L) {
                    size = bytes.size - position
                }
                if (size < header) return null
                if (String(bytes, start + 4, 4, Charsets.ISO_8859_1) == "mdat") {
                    return start + header until min(bytes.size.toLong(), position + size).toInt()
                }
                position += size
            }
            return null
        }
    }
}
