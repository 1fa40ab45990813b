/*
 * Shows a list of diary attachments as ViewPager pages: images in a zoomable tile view, and videos
 * as a preview that one shared ExoPlayer takes over when tapped. lastVideoIndex and videoView
 * record which page holds the player, and instantiateItem, setCurrentPage and the player-end
 * callback all read and clear them. Each page also gets a TouchHandler that drags it vertically
 * and fades it, which dismisses the viewer on a long enough downward swipe. The zoom maps stop
 * that drag while an image is zoomed. The host should call setCurrentPage on every page change and
 * release when the pager is gone.
 */
package ru.cynetra.safediary

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.io.File
import kotlin.math.min
import ru.cynetra.safediary.databinding.ItemPhotoBinding
import ru.cynetra.safediary.databinding.ItemVideoBinding
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment

class ImageViewAdapter(val data: List<DiaryAttachment>) : PagerAdapter(), Player.EventListener {

	/**
	 * Binding of the video page now attached to exoPlayer. It is null when no page is playing.
	 */
	private var videoView: ItemVideoBinding? = null
	private val tag = "[ImageViewAdapter]"
	val debug = true

	/**
	 * Position whose media is loaded in exoPlayer, or -1 for none. A page recreated at this
	 * position reattaches the player instead of showing its preview.
	 */
	private var lastVideoIndex = -1

	var clickListener: (() -> Unit)? = null
	var screenModeChangeListener: ((fullscreen: Boolean) -> Unit)? = null
	var swipeDownListener: (() -> Unit)? = null
	/**
	 * Position to start once without a tap. It is set to -1 after firing, so recreating that page
	 * does not start it again.
	 */
	var autoPlayVideo: Int? = null

	/**
	 * Scale each image had when it finished loading. onScaleChanged compares against it to tell
	 * zoomed from unzoomed.
	 */
	private val initialScales = mutableMapOf<Int, Float>()
	/**
	 * Zoom state per position. A missing entry counts as not zoomed.
	 */
	val isZoomedVals = mutableMapOf<Int, Boolean>()

	private fun onZoomStateChanged(isZoomed: Boolean, item: Int) {
		log.v("Zoom ${if (isZoomed) "IN" else "OUT"} (item $item)")
	}

	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		log.i("destroyItem >>>> $position")
		// Image pages free their decoded tiles here. Video pages are only removed, because the
		// player belongs to the adapter, not the page.
		if (data[position].type == AttachmentType.IMAGE) {
			(obj as View).findViewById<SubsamplingScaleImageView>(R.id.image).recycle()
		}
		container.removeView(obj as View)
	}

	override fun getCount(): Int {
		return data.size
	}

	override fun isViewFromObject(view: View, obj: Any) = view === obj

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val attachment = data[position]

		if (debug) {
			log.i("instantiateItem >>> position=$position tag=${attachment.type}")
		}

		// Any attachment type other than VIDEO or IMAGE makes instantiateItem throw.
		val item = when (attachment.type) {
			AttachmentType.VIDEO -> {
				val videoItem = ItemVideoBinding.inflate(LayoutInflater.from(container.context), container, false)
					.also { binding: ItemVideoBinding ->
						ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
							val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
							// Pads the controller bar by the system bar insets so its controls
							// stay clear of the navigation and status areas. The insets are
							// returned unconsumed.
							binding.videoPlayerView.findViewById<View>(R.id.controllerBar)?.setPadding(
								insets.left,
								0,
								insets.right,
								insets.bottom
							)
							windowInsets
						}
					}

				with (videoItem) {
					Glide.with(container.context)
						.load(attachment.path)
						.into(videoPreview)

					videoPreview.setOnClickListener {
						clickListener?.invoke()
					}

					// Page rebuilt while its video is still loaded: the player is reattached and
					// resumed without preparing the media again.
					if (lastVideoIndex == position) {
						playPause.visibility = View.GONE
						videoPreview.visibility = View.GONE

						videoPlayerView.also {
							it.player = exoPlayer
							it.controllerHideOnTouch = true
							// A hidden controller is reported as fullscreen true, a shown one as
							// false.
							it.setControllerVisibilityListener { visibility ->
								screenModeChangeListener?.invoke(visibility == View.GONE)
							}
						}

						exoPlayer.playWhenReady = true
						screenModeChangeListener?.invoke(true)
						videoView = this
					}

					playPause.setOnClickListener {
						playPause.visibility = View.GONE
						videoPreview.visibility = View.GONE

						// Each tap prepares the media from its path afresh, replacing whatever the
						// shared player held before.
						val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(attachment.path))
						log.d("Preparing video to play: ${attachment.path.substringAfterLast("/")}", true, tag)
						exoPlayer.prepare(mediaSource)

						videoPlayerView.also {
							it.player = exoPlayer
							it.controllerHideOnTouch = true
							it.setControllerVisibilityListener { visibility ->
								screenModeChangeListener?.invoke(visibility == View.GONE)
							}
						}

						exoPlayer.playWhenReady = true
						screenModeChangeListener?.invoke(true)

						videoView = this
						lastVideoIndex = position
					}

					// Both views get separate handlers with their own drag state, and both move
					// the whole page root.
					videoPlayerView.setOnTouchListener(TouchHandler(root, container, position))
					videoPreview.setOnTouchListener(TouchHandler(root, container, position))

					autoPlayVideo?.let {
						if (it == position) {
							log.d("Play video automatically")
							autoPlayVideo = -1
							playPause.callOnClick()
						}
					}

					root
				}
			}
			AttachmentType.IMAGE -> {
				ItemPhotoBinding.inflate(LayoutInflater.from(container.context), container, false)
					.also { binding ->
						binding.image.also { image ->
							image.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
							image.setEagerLoadingEnabled(true)
							// The path is read as a local file path, not a URI string.
							val path = data[position].path
							image.setImage(ImageSource.uri(Uri.fromFile(File(path))))

							image.setOnClickListener { clickListener?.invoke() }

							image.setOnImageEventListener(object: SubsamplingScaleImageView.DefaultOnImageEventListener() {

								override fun onImageLoadError(e: Exception) {
									log.e("Can't load image ($position)", e, true)
								}

								override fun onReady() {
									log.i(" Image ($position) is ready")
									// Baseline for zoom detection, taken only after the image is
									// ready.
									initialScales[position] = image.scale
								}
							})

							image.setOnStateChangedListener(object: SubsamplingScaleImageView.DefaultOnStateChangedListener() {

								override fun onScaleChanged(newScale: Float, origin: Int) {
									val isZoomed = if (isZoomedVals[position] != null) isZoomedVals[position]!! else false
									val init = initialScales[position]

									// Сообщаем только о смене состояния зума, а не о каждом изменении масштаба
									if (init == newScale) {
										if (isZoomed) {
											isZoomedVals[position] = false
											onZoomStateChanged(false, position)
										}
									} else {
										if (!isZoomed) {
											isZoomedVals[position] = true
											onZoomStateChanged(true, position)
										}
									}
								}

							})

							// For images the drag moves the image view itself, measured against
							// the page root.
							image.setOnTouchListener(TouchHandler(image, binding.root, position))

						}
						binding.progressBar.visibility = View.GONE
					}.root
			}
			else -> throw Exception()
		}

		container.addView(item)
		return item
	}

	inner class TouchHandler(private val view: View, private val parentView: View, private val pos: Int) : View.OnTouchListener {

		/**
		 * dY is the offset between the view's top and the finger's raw Y at touch-down. initialPos
		 * is captured at the first touch-down only, so every later drag returns to the same
		 * resting place.
		 */
		var dY = 0f
		var initialPos: Float? = null

		override fun onTouch(v: View, event: MotionEvent): Boolean {
			val viewIsImage = view is SubsamplingScaleImageView

			// Если это фото и оно сейчас пытается зумиться, то не обрабатываем
			if (viewIsImage && isZoomedVals[pos] != null && isZoomedVals[pos]!!) {
				return false
			}

			// A playing video is dragged without fading.
			val isVideoPlaying = pos == lastVideoIndex && exoPlayer.isPlaying

			when (event.action) {
				MotionEvent.ACTION_DOWN -> {
					if (initialPos == null) {
						initialPos = this.view.y
					}
					dY = this.view.y - event.rawY
				}
				MotionEvent.ACTION_MOVE -> {
					val y = event.rawY + dY

					// Positions above the parent's top are ignored.
					if (y < .0f) {
						return false
					}

					if (initialPos == null) {
						log.e("initialPos is null (ACTION_MOVE)", true)
						return false
					}

					if (viewIsImage) {
						// A drag beyond one twentieth of the parent height turns off zooming so
						// the pinch view does not fight the swipe. For example, a parent 2000 px
						// tall gives a 100 px threshold.
						if (y - initialPos!! > parentView.height / 20f) {
							(this.view as SubsamplingScaleImageView).setZoomEnabled(false)
						}
						else {
							(this.view as SubsamplingScaleImageView).setZoomEnabled(true)
						}
					}

					this.view.y = y

					if (!isVideoPlaying) {
						// The fade is the percentage of the drag over 40% of the parent height,
						// capped at 100. For example, with a 2000 px parent, a 400 px drag over
						// 800 px gives 50, which makes alpha 0.5.
						val alp = min(100f, ((y - initialPos!!) / (parentView.height / 2.5f)) * 100).toInt()
						this.view.alpha = 1f - (alp / 100f)
					}
				}
				MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
					if (initialPos == null) {
						log.e("initialPos is null (ACTION_UP || ACTION_CANCEL)", true)
						return false
					}

					// The integer threshold is a sixth of the parent height, which is 333 px for a
					// 2000 px parent. A shorter drag snaps back. A longer one slides the view down
					// and calls swipeDownListener once the 200 ms animation has run.
					if (event.rawY + dY - initialPos!! < parentView.height / 6) {
						resetPos()
					} else {
						ObjectAnimator.ofFloat(this.view, "translationY", this.view.y, parentView.bottom.toFloat()).apply {
							duration = 200L
							start()
						}
						Application.handler.postDelayed({
							swipeDownListener?.invoke()
						}, 200L)
					}
				}
				else -> {
				}
			}
			// Always false, so click listeners and the image view's own gesture handling still
			// receive the events.
			return false
		}

		/**
		 * Animates the position back to initialPos and the alpha back to 1 together. It does
		 * nothing if no touch-down was ever seen.
		 */
		fun resetPos() {
			if (initialPos != null) {
				val y = this.view.y
				val alpha = this.view.alpha

				val oa1 = ObjectAnimator.ofFloat(this.view, "translationY", y, initialPos!!)
				val oa2 = ObjectAnimator.ofFloat(this.view, "alpha", alpha, 1f)

				AnimatorSet().apply {
					duration = 200L
					playTogether(oa1, oa2)
					start()
				}
			}
		}

	}

	val dataSourceFactory: DataSource.Factory
	val exoPlayer: SimpleExoPlayer

	/**
	 * One player serves every video page. The adapter listens to it so it can restore the preview
	 * when playback ends.
	 */
	init {
		exoPlayer = SimpleExoPlayer.Builder(Application.instance).apply {
			setLoadControl(DefaultLoadControl.Builder().setPrioritizeTimeOverSizeThresholds(false).createDefaultLoadControl())
		}.build()

		dataSourceFactory = DefaultDataSourceFactory(Application.instance, Util.getUserAgent(Application.instance, "SafeDiary"))

		exoPlayer.addListener(this)
	}

	/**
	 * Logs the state by name. On ENDED, the active page gets its preview and play button back, its
	 * controller is hidden, and the adapter forgets the page.
	 */
	override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
		val state = when(playbackState) {
			Player.STATE_IDLE -> {"IDLE"}
			Player.STATE_BUFFERING -> {"BUFFERING"}
			Player.STATE_READY -> {"READY"}
			Player.STATE_ENDED -> {"ENDED"}
			else -> {"UNKKOWN"}
		}

		log.d("Exoplayer state changed to $state", true, tag)

		if (playbackState == Player.STATE_ENDED) {
			videoView?.let {
				it.playPause.visibility = View.VISIBLE
				it.videoPreview.visibility = View.VISIBLE
				it.videoPlayerView.setControllerVisibilityListener(null)
				it.videoPlayerView.hideController()
				videoView = null
			}
			lastVideoIndex = -1
		}
	}

	/**
	 * Frees the player's resources and drops the page reference. The player is not rebuilt
	 * afterwards.
	 */
	fun release() {
		exoPlayer.release()
		videoView = null
	}

	/**
	 * Selecting the page whose video is loaded leaves it playing. Any other page stops the player
	 * and restores the old page. lastVideoIndex is reset only when a page binding was held.
	 */
	fun setCurrentPage(index: Int) {
		if (lastVideoIndex != index) {
			exoPlayer.stop()
			videoView?.let {
				it.playPause.visibility = View.VISIBLE
				it.videoPreview.visibility = View.VISIBLE
				it.videoPlayerView.setControllerVisibilityListener(null)
				it.videoPlayerView.hideController()
				it.videoPlayerView.player = null
				videoView = null
				lastVideoIndex = -1
			}
		}
	}
}
