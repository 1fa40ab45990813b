// Stand-in for com.github.massoudss:waveformSeekBar (not served here): the waveform sample of an audio file.
package com.masoudss.lib

import com.masoudss.lib.soundParser.SoundFile
import java.io.IOException

object WaveformOptions {
    /** The frame gains of the file (see SoundFile); throws when the file can't be read or holds no audio bytes. */
    fun getSampleFrom(path: String, skipHeader: Boolean): IntArray =
        SoundFile.create(path, skipHeader)?.frameGains ?: throw IOException("No audio data in $path")
}
