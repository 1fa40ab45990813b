// Stand-in for com.google.android.exoplayer:exoplayer-ui (not served here): a TextureView the player renders to
// (letterboxed) and a controller bar (play/pause, seek bar, time) that a tap shows or hides. The bar has the app's
// id R.id.controllerBar, which the app looks up to pad it.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import ru.cynetra.safediary.R

class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    fun interface ControllerVisibilityListener {
        fun onVisibilityChange(visibility: Int)
    }

    private val textureView = TextureView(context)
    private val controller = LinearLayout(context)
    private val playPause = ImageButton(context)
    private val seekBar = SeekBar(context)
    private val time = TextView(context)
    private var surface: Surface? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var visibilityListener: ControllerVisibilityListener? = null
    private val updater = Runnable { updateController() }
    private val hider = Runnable { hideController() }
    private val onVideoSize: (Int, Int) -> Unit = { width, height ->
        videoWidth = width
        videoHeight = height
        fitVideo()
    }
    private val stateListener = object : Player.EventListener {
        // State changes only refresh a bar that is already visible here, while ExoPlayer's
        // PlayerView also shows the bar by itself when playback is paused, ended or idle.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = updateController()
    }

    var controllerHideOnTouch = true

    var player: SimpleExoPlayer? = null
        set(value) {
            if (field === value) return
            field?.clearVideoSurface(surface)
            field?.removeListener(stateListener)
            if (field?.videoSizeListener === onVideoSize) field?.videoSizeListener = null
            field = value
            if (value != null) {
                value.setVideoSurface(surface)
                value.videoSizeListener = onVideoSize
                value.addListener(stateListener)
            }
            updateController()
        }

    init {
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                surface = Surface(texture)
                player?.setVideoSurface(surface)
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                player?.clearVideoSurface(surface)
                surface?.release()
                surface = null
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
        }
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        controller.id = R.id.controllerBar
        controller.gravity = Gravity.CENTER_VERTICAL
        controller.setBackgroundColor(0x80000000.toInt())
        playPause.setBackgroundColor(Color.TRANSPARENT)
        playPause.setOnClickListener {
            player?.let { it.playWhenReady = !it.playWhenReady }
            showController()
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) player?.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                removeCallbacks(hider)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) = showController()
        })
        time.setTextColor(Color.WHITE)
        controller.addView(playPause)
        controller.addView(seekBar, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        controller.addView(time)
        controller.visibility = GONE
        addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setControllerVisibilityListener(listener: ControllerVisibilityListener?) {
        visibilityListener = listener
    }

    /** Shown for 3 s while playing, until tapped away while paused. */
    fun showController() {
        if (controller.visibility != VISIBLE) {
            controller.visibility = VISIBLE
            visibilityListener?.onVisibilityChange(VISIBLE)
        }
        updateController()
        removeCallbacks(hider)
        // The bar hides after 3 s here, while ExoPlayer's controller defaults to a 5 s timeout.
        if (player?.isPlaying == true) postDelayed(hider, 3000)
    }

    fun hideController() {
        removeCallbacks(hider)
        removeCallbacks(updater)
        if (controller.visibility == VISIBLE) {
            controller.visibility = GONE
            visibilityListener?.onVisibilityChange(GONE)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (player == null) return false
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            if (controller.visibility != VISIBLE) showController() else if (controllerHideOnTouch) hideController()
            performClick()
        }
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitVideo()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(updater)
        removeCallbacks(hider)
        super.onDetachedFromWindow()
    }

    private fun fitVideo() {
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) return
        val viewAspect = width.toFloat() / height
        val videoAspect = videoWidth.toFloat() / videoHeight
        val matrix = Matrix()
        if (videoAspect > viewAspect) {
            matrix.setScale(1f, viewAspect / videoAspect, width / 2f, height / 2f)
        } else {
            matrix.setScale(videoAspect / viewAspect, 1f, width / 2f, height / 2f)
        }
        textureView.setTransform(matrix)
    }

    private fun updateController() {
        removeCallbacks(updater)
        val player = player ?: return
        if (controller.visibility != VISIBLE) return
        playPause.setImageResource(if (player.playWhenReady) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        seekBar.max = player.duration.toInt()
        seekBar.progress = player.currentPosition.toInt()
        time.text = DateUtils.formatElapsedTime(player.currentPosition / 1000) + " / " +
            DateUtils.formatElapsedTime(player.duration / 1000)
        if (player.isPlaying) postDelayed(updater, 500)
    }
}
