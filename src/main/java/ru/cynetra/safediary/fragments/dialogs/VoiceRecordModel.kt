package ru.cynetra.safediary.fragments.dialogs

import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import es.dmoral.toasty.Toasty
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.log

/**
 * Model for handling voice recording and playing. Any public field of this model will be stored
 * after configuration change. !!Important: do not forget to call clearRecord if you don't want
 * to save record!!
 */
class VoiceRecordModel : ViewModel() {

    /**
     * Only for listening by other classes. Must not be used in the model itself.
     */
    var listener: MediaPlayer.OnCompletionListener? = null

    /**
     * The setter logs every assignment, including one that repeats the current state.
     */
    var recordState: RecordState = RecordState.NOT_STARTED
        set(newValue) {
            log.i("New state is: $newValue", print = true, tag = "VoiceRecorder")
            field = newValue
        }

    private var mediaPlayer: MediaPlayer? = null
    private lateinit var recorder: MediaRecorder
    private var skipCounter = 0
    /**
     * Set from SystemClock.elapsedRealtime() in milliseconds, so it is not affected by wall-clock
     * changes.
     */
    var timeStart = 0L
    /**
     * Recording length in milliseconds, worked out in stopRecord.
     */
    var duration = 0
    private val handler = Application.handler
    /**
     * The name has one-second resolution, so two recordings started in the same second get the
     * same file name.
     */
    private val voiceFileNameFormat = SimpleDateFormat("HH-mm-ss-yyyy-MM-dd", Locale.US)

    val peakData = mutableListOf<Int>()
    /**
     * One peak is read every 100 ms, so peakData gets up to 10 entries per second of recording.
     */
    private val peakInterval = 100L
    private val maxSkip = 2
    var filePath: File? = null
    var deleteOnClear = true

    /**
     * Removes recorded file and sets state to NOT_STARTED.
     */
    fun clearRecord() {
        recordState = RecordState.NOT_STARTED
        duration = 0
        timeStart = 0L
        skipCounter = 0
        peakData.clear()
        // Deletes the file whatever deleteOnClear says. When filePath is null this logs the error
        // branch.
        if (filePath?.delete() == true) {
            log.d("File $filePath has been removed")
        } else {
            log.e("Can't remove voice file $filePath", print = true)
        }
        filePath = null
    }

    override fun onCleared() {
        when (recordState) {
            // Stop an active recording or playback before the file below is deleted.
            RecordState.RECORDING -> stopRecord()
            RecordState.PLAYING -> stop()
            else -> { // do nothing
            }
        }
        // With deleteOnClear set to false, the file outlives the model.
        if (deleteOnClear && filePath != null) {
            if (filePath?.delete() == true) {
                log.d("File $filePath has been removed")
            } else {
                log.e("Can't remove voice file $filePath", print = true)
            }
        }
    }

    /**
     * Starts playing recorded/picked voice file. Model state must not be RECORDING when you call
     * this method.
     */
    fun play() {
        mediaPlayer = MediaPlayer().apply {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setOnCompletionListener {
                listener?.onCompletion(it)
                // The listener is notified while recordState is still PLAYING, and DONE is set
                // after it.
                recordState = RecordState.DONE
            }
            try {
                setDataSource(filePath!!.absolutePath)
                prepare()
                start()
                // PLAYING is set only if both prepare() and start() succeed. On failure the state
                // is left unchanged.
                recordState = RecordState.PLAYING
            } catch (ex: Exception) {
                log.e("Can't start playing", ex, print = true)
                release()
                Toasty.error(Application.instance, R.string.wtf_error).show()
                val params = Bundle()
                params.putString("type", "voice_play_error")
                // The size is -1 when there is no path.
                params.putLong("file_size", filePath?.length() ?: -1)
                Application.logEvent("diary_unexpected_event", params)
            }
        }
    }

    /**
     * Runs every @peakInterval to remember current peak volume
     */
    private val peakGetter = object : Runnable {
        override fun run() {
            // The next run is posted first, so polling continues until stopRecord removes the
            // callbacks.
            handler.postDelayed(this, peakInterval)
            // maxAmplitude getter has to be always called because it
            // resets inner amplitude to 0
            val currentAmp = recorder.maxAmplitude
            if (currentAmp > 0) {
                // Leading zero peaks are skipped (up to maxSkip of them) until
                // a non-zero peak is seen
                skipCounter = maxSkip
            }
            // With maxSkip = 2 and readings 0, 0, 0, 7, the first two zeros are dropped and 0, 7
            // are stored. After that every reading is kept.
            if (skipCounter < maxSkip) {
                skipCounter += 1
            } else {
                peakData.add(currentAmp)
            }
        }
    }

    /**
     * Starts audio recording.
     */
    fun startRecord() {
        filePath = File(
            Application.instance.getVoiceFolder(),
            "voice-${voiceFileNameFormat.format(Date())}.mp4"
        )
        recorder = MediaRecorder().apply {
            setOutputFile(filePath!!.absolutePath)
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(352_800)
            setAudioSamplingRate(22_050)
            try {
                prepare()
                start()
                // Peak polling and the duration clock begin only after the recorder has started.
                handler.post(peakGetter)
                recordState = RecordState.RECORDING
                timeStart = SystemClock.elapsedRealtime()
            } catch (ex: Exception) {
                log.e("Can't start recording", ex, print = true)
                release()
                Toasty.error(Application.instance, R.string.wtf_error).show()
                val params = Bundle()
                params.putString("type", "voice_record_error")
                Application.logEvent("diary_unexpected_event", params)
            }
        }
    }

    /**
     * Stops playing audio file
     */
    fun stop() {
        mediaPlayer?.stop()
        // The completion listener is cleared so that later completion callbacks cannot set DONE or
        // reach listener.
        mediaPlayer?.setOnCompletionListener(null)
        mediaPlayer?.release()
        recordState = RecordState.DONE
    }

    /**
     * Stops recording.
     */
    fun stopRecord() {
        // Only stop when a record is in progress, so repeated calls do nothing
        if (recordState == RecordState.RECORDING) {
            handler.removeCallbacks(peakGetter)
            try {
                recorder.stop()
            } catch (ex: Exception) {
                log.e("Can't stop record", ex, print = true)
                val params = Bundle()
                params.putString("type", "voice_stop_record_error")
                Application.logEvent("diary_unexpected_event", params)
            } finally {
                recorder.release()
            }
            // The duration is measured even when stop() threw above.
            duration = (SystemClock.elapsedRealtime() - timeStart).toInt()
            recordState = RecordState.DONE
        }
    }
}
