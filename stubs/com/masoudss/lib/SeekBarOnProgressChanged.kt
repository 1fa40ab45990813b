// Stand-in for com.github.massoudss:waveformSeekBar (not served here): progress listener of WaveformSeekBar.
package com.masoudss.lib

interface SeekBarOnProgressChanged {
    fun onProgressChanged(waveformSeekBar: WaveformSeekBar, progress: Int, fromUser: Boolean)
}
