/*
 * Plays one voice file at a time through a single MediaPlayer and moves its output between the
 * music and voice-call streams based on the proximity sensor. play builds and prepares a new
 * player, starts it at the requested position and enters PLAY. Entering PLAY registers the sensor
 * listener and takes a proximity wake lock. pause, stop and destroy leave PLAY and drop both
 * unless a face is still near. The listener calls setStream, which rebuilds a running player on
 * the new stream at the same position, so playerState, faceDetected, stream and playingFile are
 * shared by all these paths.
 */
package ru.cynetra.safediary.voice

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import java.io.File
import java.io.IOException
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.log

class VoicePlayer: MediaPlayer.OnCompletionListener {
    private val debug = true
    private var mediaPlayer: MediaPlayer? = null
    private var playerState = PlayerState.STOP
    private val TAG = "[VoicePlayer]"
    /**
     * Set by onCompletion. While it is true, getProgress reports the stored duration, because
     * playerState stays PLAY after the file ends.
     */
    private var doneFlag = false
    private var duration = 0
    private var playingFile = ""
    /**
     * Stream used for the next player that play creates, so a change made while nothing plays
     * takes effect on the next play.
     */
    private var stream = AudioManager.STREAM_MUSIC
    /**
     * While this is true, leaving PLAY keeps the listener registered, so a later far reading can
     * switch back to music and end tracking itself.
     */
    private var faceDetected = false

    private val powerManager: PowerManager = Application.instance.getSystemService(Context.POWER_SERVICE) as PowerManager
    private var wakeLock: WakeLock? = null
    private val sensorManager: SensorManager = Application.instance.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val proximity: Sensor?

    init {
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (proximity == null) log.i("No proximity sensor", print = true, tag = TAG)
    }

    private fun activateSensor() {
        log.d("Activate sensor", print = true, tag = TAG)
        if (wakeLock == null) { //first time
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, this.javaClass.name)
        }
        // A wake lock counts acquisitions by default, so the isHeld check keeps repeated PLAY
        // transitions from needing several releases.
        if (!wakeLock!!.isHeld) wakeLock!!.acquire()
    }

    private fun deactivateSensor() {
        log.d("Deactivate sensor", print = true, tag = TAG)
        if (wakeLock?.isHeld == true) wakeLock?.release()
    }

    private val sensorListener: SensorEventListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        override fun onSensorChanged(event: SensorEvent) {
            if (event.values.isNotEmpty()) {
                // A reading above zero, such as 5, counts as far and restores music; zero or below
                // counts as near and selects the call stream.
                if (event.values[0] > 0) {
                    setStream(AudioManager.STREAM_MUSIC)
                    setFaceDetected(false)
                    // A far reading ends tracking only when playback is not running. During PLAY
                    // the listener stays registered for the next approach.
                    if (playerState != PlayerState.PLAY) {
                        deactivateSensor()
                        sensorManager.unregisterListener(this)
                    }
                } else { //Face detected
                    setStream(AudioManager.STREAM_VOICE_CALL)
                    setFaceDetected(true)
                }
            }
        }
    }

    private fun setFaceDetected(value: Boolean) {
        faceDetected = value
        log.i("Face detected: $value", print = true, tag = TAG)
    }

    private fun setPlayerState(value: PlayerState) {
        playerState = value
        // Without a proximity sensor only the state is recorded, and no listener or wake lock is
        // ever touched.
        if (proximity == null) return
        if (value == PlayerState.PLAY) { //start tracing proximity sensor
            sensorManager.registerListener(sensorListener, proximity, SensorManager.SENSOR_DELAY_NORMAL)
            activateSensor()
        } else { //stop track proximity sensor in absence of face
            if (!faceDetected) {
                deactivateSensor()
                sensorManager.unregisterListener(sensorListener)
            }
        }
    }

    //==================================================================================================================
    //Public
    //==================================================================================================================

    fun destroy() {
        if (debug) log.d("Destroy voice player", tag = TAG)
        // Unlike stop, this also tears down a paused player. In STOP there is nothing to release.
        if (playerState == PlayerState.STOP) return
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        doneFlag = false
        setPlayerState(PlayerState.STOP)
    }

    fun getProgress(): Int {
        return if (playerState == PlayerState.PLAY) {
            // After completion the stored duration is returned, for example 42000 for a 42-second
            // file. PAUSE and STOP return 0.
            if (doneFlag) duration else mediaPlayer?.currentPosition ?: 0
        } else {
            log.w("Inconsistent request (currentPosition) ")
            0
        }
    }

    override fun onCompletion(mp: MediaPlayer) {
        if (debug) log.d("onCompletion() called!", tag = TAG)
        doneFlag = true
    }

    fun pause() {
        if (debug) log.d("Pause playing voice", tag = TAG)
        if (playerState != PlayerState.PLAY) {
            log.w("Inconsistent VoicePlayer state ($playerState) ", print = true)
            return
        }
        mediaPlayer?.pause()
        setPlayerState(PlayerState.PAUSE)
    }

    @Throws(IOException::class)
    fun play(progress: Int, path: String) {
        // Any current player, playing or paused, is released first. After this block the state is
        // always STOP, so a fresh player is always built below.
        if (playerState != PlayerState.STOP) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            setPlayerState(PlayerState.STOP)
            doneFlag = false
        }
        if (playerState == PlayerState.STOP) {
            mediaPlayer = MediaPlayer().apply { setOnCompletionListener(this@VoicePlayer) }
            mediaPlayer?.setAudioStreamType(stream)
        }
        try {
            mediaPlayer?.setDataSource(path)
            mediaPlayer?.prepare()
        } catch (e: Exception) { mediaPlayer?.release(); mediaPlayer = null; throw e }
        if (debug) log.d(
            "Start playing voice ${File(path).name}. Duration: ${mediaPlayer?.duration}",
            tag = TAG
        )
        duration = mediaPlayer?.duration ?: 0
        mediaPlayer?.start()
        // seekTo takes milliseconds, so a progress of 15000 resumes playback 15 seconds in.
        mediaPlayer?.seekTo(progress)
        setPlayerState(PlayerState.PLAY)
        playingFile = path
    }

    fun seek(position: Int) {
        if (debug) log.d("Seek to $position", tag = TAG)
        // In STOP no prepared player is kept, so the request is only logged.
        if (playerState == PlayerState.STOP) return
        mediaPlayer?.seekTo(position)
    }

    fun setStream(streamType: Int) {
        if (stream == streamType) return
        stream = streamType
        // A paused or stopped player keeps its old stream; only the stored value changes.
        if (mediaPlayer?.isPlaying != true) {
            return
        }
        // Recreate the player on the new stream and resume at the same position
        val progress = mediaPlayer!!.currentPosition
        // The old player is detached before release. The new one resumes at the same position, for
        // example 12000 ms, on streamType, while playerState and doneFlag are left unchanged.
        mediaPlayer?.setOnCompletionListener(null)
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer().apply {
            setAudioStreamType(streamType)
            setDataSource(playingFile)
            setOnCompletionListener(this@VoicePlayer)
            prepare()
            seekTo(progress)
            start()
        }
    }

    fun stop() {
        if (debug) log.d("Stop playing voice", tag = TAG)
        // From PAUSE this only warns. destroy is the method that also releases a paused player.
        if (playerState != PlayerState.PLAY) {
            log.w("Inconsistent VoicePlayer state ($playerState) ", print = true)
            return
        }
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        doneFlag = false
        setPlayerState(PlayerState.STOP)
    }
}
