// Stand-in for com.google.android.exoplayer:exoplayer-core (not served here): a player on Android's MediaPlayer
// with ExoPlayer's states (IDLE, BUFFERING while preparing, READY, ENDED) and playWhenReady.
package com.google.android.exoplayer2

import android.content.Context
import android.media.MediaPlayer
import android.view.Surface
import com.google.android.exoplayer2.source.MediaSource

class SimpleExoPlayer private constructor(val loadControl: LoadControl) : Player {

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var loadControl: LoadControl = DefaultLoadControl.Builder().createDefaultLoadControl()

        fun setLoadControl(loadControl: LoadControl): Builder {
            this.loadControl = loadControl
            return this
        }

        fun build() = SimpleExoPlayer(loadControl)
    }

    private val listeners = ArrayList<Player.EventListener>()
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    internal var videoSizeListener: ((width: Int, height: Int) -> Unit)? = null

    var playbackState = Player.STATE_IDLE
        private set

    var playWhenReady = false
        set(value) {
            if (field == value) return
            field = value
            applyPlayWhenReady()
            notifyListeners()
        }

    val isPlaying get() = playbackState == Player.STATE_READY && playWhenReady

    /** In ms; 0 until prepared. */
    val duration get() = if (hasMedia()) mediaPlayer!!.duration.toLong() else 0L

    val currentPosition get() = if (hasMedia()) mediaPlayer!!.currentPosition.toLong() else 0L

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    internal fun removeListener(listener: Player.EventListener) {
        listeners.remove(listener)
    }

    /** Errors while opening or playing end in STATE_IDLE. */
    fun prepare(mediaSource: MediaSource) {
        releaseMediaPlayer()
        val player = MediaPlayer()
        mediaPlayer = player
        player.setSurface(surface)
        player.setOnPreparedListener {
            setState(Player.STATE_READY)
            applyPlayWhenReady()
        }
        player.setOnCompletionListener { setState(Player.STATE_ENDED) }
        // Errors only drop the player back to STATE_IDLE here, with no error callback, while
        // ExoPlayer also reports them through onPlayerError.
        player.setOnErrorListener { _, _, _ ->
            releaseMediaPlayer()
            setState(Player.STATE_IDLE)
            true
        }
        player.setOnVideoSizeChangedListener { _, width, height -> videoSizeListener?.invoke(width, height) }
        setState(Player.STATE_BUFFERING)
        try {
            mediaSource.open(player)
            player.prepareAsync()
        } catch (e: Exception) {
            releaseMediaPlayer()
            setState(Player.STATE_IDLE)
        }
    }

    fun seekTo(positionMs: Long) {
        if (!hasMedia()) return
        mediaPlayer!!.seekTo(positionMs.toInt())
        // Seeking after the end goes straight to STATE_READY here, while ExoPlayer passes through
        // STATE_BUFFERING first.
        if (playbackState == Player.STATE_ENDED) {
            setState(Player.STATE_READY)
            applyPlayWhenReady()
        }
    }

    fun stop() {
        releaseMediaPlayer()
        setState(Player.STATE_IDLE)
    }

    fun release() {
        stop()
        listeners.clear()
    }

    fun setVideoSurface(surface: Surface?) {
        this.surface = surface
        mediaPlayer?.setSurface(surface)
    }

    internal fun clearVideoSurface(surface: Surface?) {
        if (surface === this.surface) setVideoSurface(null)
    }

    private fun hasMedia() = playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED

    private fun applyPlayWhenReady() {
        val player = mediaPlayer ?: return
        if (playbackState != Player.STATE_READY) return
        if (playWhenReady) player.start() else if (player.isPlaying) player.pause()
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun setState(state: Int) {
        if (playbackState == state) return
        playbackState = state
        notifyListeners()
    }

    private fun notifyListeners() {
        for (listener in ArrayList(listeners)) listener.onPlayerStateChanged(playWhenReady, playbackState)
    }
}
