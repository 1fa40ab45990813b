/*
 * Shows one diary entry read-only and lets the user pull past the top or bottom of the scroll view
 * to move to the previous or next entry. The entry id and source bundle from the arguments go to
 * EntryModel, and the model's LiveData feeds handleDiaryData, which fills the text, font, tag
 * chips, media thumbnails, voice notes, background and map. Overscroll callbacks move a navigation
 * block with the finger and run colour animations tracked by animState. When the pull ends past
 * the threshold, the block slides back and changeEntry loads the neighbour. Long-pressing an
 * attachment offers save or share; below Android Q, saving first asks for storage permission, and
 * the chosen file waits in selectedMediafile until the result arrives.
 */
package ru.cynetra.safediary.fragments

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.icu.text.DateFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.AnticipateInterpolator
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.widget.NestedScrollView2
import androidx.fragment.app.viewModels

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.textview.MaterialTextView

import es.dmoral.toasty.Toasty

import java.io.File
import java.text.SimpleDateFormat
import kotlin.math.abs
import kotlin.math.max

import ru.cynetra.safediary.Application
import ru.cynetra.safediary.BackgroundAdapter
import ru.cynetra.safediary.CLICK_DELAY
import ru.cynetra.safediary.EntrySourceBundle
import ru.cynetra.safediary.FontProvider
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.R
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.aztecFromHtml
import ru.cynetra.safediary.convertDpToPixel
import ru.cynetra.safediary.createChips
import ru.cynetra.safediary.fillImages
import ru.cynetra.safediary.getColorFromAttr
import ru.cynetra.safediary.getDimensionFromAttr
import ru.cynetra.safediary.locale
import ru.cynetra.safediary.saveMediaFile
import ru.cynetra.safediary.setFont
import ru.cynetra.safediary.shareEntry
import ru.cynetra.safediary.shareFile
import ru.cynetra.safediary.databinding.FrgEntryBinding
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryDatabase
import ru.cynetra.safediary.db.DiaryEntryWithAttachments
import ru.cynetra.safediary.fragments.dialogs.DraftRewriteDialog
import ru.cynetra.safediary.fragments.dialogs.NoPermissionsDialog
import ru.cynetra.safediary.fragments.dialogs.PrepareFilesListener
import ru.cynetra.safediary.fragments.models.EntryModel
import ru.cynetra.safediary.fragments.views.FocusMapFragment
import ru.cynetra.safediary.fragments.views.IconMenuItem
import ru.cynetra.safediary.fragments.views.IconPopupMenu
import ru.cynetra.safediary.log
import ru.cynetra.safediary.voice.VoiceNotesAdapter

/**
 * Receives the map's ready, marker and info-window callbacks, the overscroll callbacks of
 * NestedScrollView2, and the file-copy result from saveMediaFile, which is given this fragment as
 * its listener.
 */
class EntryFragment : BaseFragment(R.layout.frg_entry),
    PrepareFilesListener, OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnInfoWindowClickListener,
    GoogleMap.OnInfoWindowLongClickListener,
    NestedScrollView2.OnOverscrollListener {

    /**
     * Request code that onRequestPermissionsResult matches to finish a pending save.
     */
    private val EXTERNAL_STORAGE_WRITE_REQUEST = 1003
    /**
     * Stays -1 until onViewCreated reads the "id" argument; changeEntry replaces it whenever the
     * user moves to a neighbour.
     */
    private var entryId = -1L
    private val model: EntryModel by viewModels()
    private var menu: Menu? = null
    private lateinit var binding: FrgEntryBinding
    private var map: GoogleMap? = null
    /**
     * Signed overscroll in scaled pixels. A positive value is a pull at the top (previous block),
     * a negative one a pull at the bottom (next block), and it is clamped to plus or minus
     * maxOverScroll.
     */
    private var lastYpos = 0
    private var lastClickTime: Long = 0
    /**
     * Non-null while a navigation block slides back. While it is set, new overscroll input and a
     * second end event are ignored; CustomAnimationListener sets it back to null.
     */
    private var hideBlockAnimation: ViewPropertyAnimator? = null
    private var toggleMapScrollingAnim: ViewPropertyAnimator? = null
    /**
     * Holds the attachment between requestPermissions and onRequestPermissionsResult, because the
     * permission result does not carry it.
     */
    private var selectedMediafile: DiaryAttachment? = null
    private var animationSet: AnimatorSet? = null
    private var debugAnimation = false
    /**
     * Resting translation of the next block, which is pushed down by its own height so it sits out
     * of view.
     */
    private var initialYOffset = 0f
    /**
     * The neighbour ids come from the model; while one is null, a pull in that direction is
     * ignored.
     */
    private var nextEntryId: Long? = null
    private var prevEntryId: Long? = null
    /**
     * Pixel limit of the pull. onViewCreated sets it to the block height, and the insets listener
     * raises it by the bottom inset or 8dp, whichever is larger.
     */
    private var maxOverScroll = 0
    private var entrySourceBundle: EntrySourceBundle? = null
    /**
     * Set once a pull passes maxOverScroll, so the clamp and colour start run only once per
     * gesture.
     */
    private var thresholdReached = false
    /**
     * Measured on the 0–100 scale of overscrollProgress, so 90 means nine tenths of maxOverScroll.
     */
    private val overscrollActionThreshold = 90
    /**
     * When true, colour animations take 1000 ms instead of 200 ms, and slide-backs take 1800 ms
     * instead of 200 ms.
     */
    private var slowAnimation = false

    /**
     * Life of the colour animation: NOT_STARTED goes to RUNNING on reaching the threshold and to
     * STOPPED when it finishes; STOPPED goes to RUNNING_BACK when the pull drops below the
     * threshold, and back to NOT_STARTED when that reverse run ends.
     */
    enum class AnimState {
        RUNNING,
        NOT_STARTED,
        RUNNING_BACK,
        STOPPED
    }

    private var animState = AnimState.NOT_STARTED
        set(value) {
            if (debugAnimation) log.d(">>> new color anim state: $value")
            field = value
        }

    /**
     * Adds the edit screen on top of this fragment rather than replacing it, so going back returns
     * here. The menu handler passes 0 when the entry being edited is the stored draft.
     */
    private fun openEditFragment(id: Long) {
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            .add(R.id.container, EntryEditFragment().also {
                it.arguments = Bundle().also {
                    it.putLong("id", id)
                }
            }, "EntryEditFragment")
            .addToBackStack("EntryEditFragment")
            .commit()
    }

    /**
     * Observers are removed and both neighbour ids cleared before loading, so no pull to a further
     * neighbour is possible until the model reports the new ones. The observers are attached again
     * after loadDiaryEntry, so they bind to whatever LiveData the model holds after loading.
     * Writing the id into the arguments makes a recreated view load the entry now shown.
     */
    private fun changeEntry(toNext: Boolean) {
        val newId = if (toNext) nextEntryId else prevEntryId
        if (newId == null) {
            val direction = if (toNext) "next" else "previous"
            log.w("Can't go to $direction entry. Id is null", true, "ui")
            return
        }
        val direction = if (toNext) "next" else "previous"
        // Needs entrySourceBundle, which onViewCreated reads from the "srcBundle" argument.
        log.d("Go to $direction entry ($newId). Source: ${entrySourceBundle!!.source}", true, "ui")

        model.entryWithAttachments.removeObservers(viewLifecycleOwner)
        model.nextEntryId.removeObservers(viewLifecycleOwner)
        nextEntryId = null
        model.prevEntryId.removeObservers(viewLifecycleOwner)
        prevEntryId = null

        model.loadDiaryEntry(newId, entrySourceBundle!!)
        entryId = newId
        arguments?.putLong("id", newId)
        model.entryWithAttachments.observe(viewLifecycleOwner) {
            handleDiaryData(it)
        }
        model.nextEntryId.observe(viewLifecycleOwner) {
            nextEntryId = it
        }
        model.prevEntryId.observe(viewLifecycleOwner) {
            prevEntryId = it
        }
    }

    /**
     * Restores the resting colours of a navigation block. Any view other than nextEntryBlock is
     * treated as the previous block.
     */
    private fun resetColors(view: View) {
        val bgColor =
            resources.getColor(R.color.pull_to_next_entry, requireActivity().theme)
        val textColor = getColorFromAttr(requireActivity(), R.attr.colorOnSurface)
        val iconColor =
            resources.getColor(R.color.pull_to_next_entry_icon, requireActivity().theme)

        view.backgroundTintList = ColorStateList.valueOf(bgColor)
        if (view.id == R.id.nextEntryBlock) {
            binding.nextEntryBlockIcon.imageTintList = ColorStateList.valueOf(iconColor)
            binding.nextEntryBlockText.setTextColor(textColor)
            return
        }
        binding.prevEntryBlockIcon.imageTintList = ColorStateList.valueOf(iconColor)
        binding.prevEntryBlockText.setTextColor(textColor)
    }

    /**
     * The title is the long date; the subtitle is the full weekday name from the "EEEE" pattern, a
     * comma, and the short time. While nothing is loaded, or the entry is missing, the app name is
     * shown instead.
     */
    private fun setTitlesInternal() {
        if (model.entry != null && !model.notLoadedFlag) {
            val locale = resources.locale()
            val df = DateFormat.getDateInstance(DateFormat.LONG, locale)
            val tf = DateFormat.getTimeInstance(DateFormat.SHORT, locale)
            val af = SimpleDateFormat("EEEE", locale)
            binding.toolbar.title = df.format(model.entry?.date)
            binding.toolbar.subtitle = "${af.format(model.entry?.date)}, ${tf.format(model.entry?.date)}"
        } else {
            binding.toolbar.title = getString(R.string.app_name)
            binding.toolbar.subtitle = null
        }
    }

    /**
     * Maps the pull distance from 0..maxOverScroll onto 0..100 and truncates. For example, with
     * maxOverScroll 147 and lastYpos -140, the result is 95.2, truncated to 95, which passes the
     * threshold of 90.
     */
    private val overscrollProgress: Int
        get() = (scale(abs(lastYpos.toFloat()), 0f, maxOverScroll.toFloat(), 0f, 100f)).toInt()

    /**
     * Builds three colour animators, for the block background, the text and the icon, on either
     * the top or bottom block. With reverse set, start and end colours swap, so the same code
     * fades back to the resting look.
     */
    private fun initColorAnimations(fromTop: Boolean, reverse: Boolean) {
        if (debugAnimation) log.d("Start color animation. fromTop: $fromTop reverse: $reverse")
        val block = if (fromTop) binding.prevEntryBlock else binding.nextEntryBlock
        val textView = if (fromTop) binding.prevEntryBlockText else binding.nextEntryBlockText
        val iconView = if (fromTop) binding.prevEntryBlockIcon else binding.nextEntryBlockIcon

        val startBackgroundColor =
            resources.getColor(R.color.pull_to_next_entry, requireActivity().theme)
        val endBackgroundColor = getColorFromAttr(requireActivity(), R.attr.colorPrimaryVariant)
        val backgroundColorAnimation =
            ValueAnimator.ofObject(
                ArgbEvaluator(), if (reverse) endBackgroundColor else startBackgroundColor,
                if (reverse) startBackgroundColor else endBackgroundColor
            )
        backgroundColorAnimation.addUpdateListener { animator ->
            block.backgroundTintList = ColorStateList.valueOf(animator.animatedValue as Int)
        }

        val startTextColor = getColorFromAttr(requireActivity(), R.attr.colorOnSurface)
        val endTextColor = getColorFromAttr(requireActivity(), R.attr.colorSurface)
        val textColorAnimation =
            ValueAnimator.ofObject(
                ArgbEvaluator(), if (reverse) endTextColor else startTextColor,
                if (reverse) startTextColor else endTextColor
            )
        textColorAnimation.addUpdateListener { animator ->
            textView.setTextColor(animator.animatedValue as Int)
        }

        val startIconColor =
            resources.getColor(R.color.pull_to_next_entry_icon, requireActivity().theme)
        val endIconColor = getColorFromAttr(requireActivity(), R.attr.colorSurface)
        val iconColorAnimation =
            ValueAnimator.ofObject(
                ArgbEvaluator(), if (reverse) endIconColor else startIconColor,
                if (reverse) startIconColor else endIconColor
            )
        iconColorAnimation.addUpdateListener { animator ->
            iconView.imageTintList = ColorStateList.valueOf(animator.animatedValue as Int)
        }

        // Only one colour set runs at a time; the previous one is cancelled before the new one is
        // stored.
        animationSet?.cancel()
        animationSet = AnimatorSet().also { animatorSet ->
            animatorSet.playTogether(
                backgroundColorAnimation, textColorAnimation, iconColorAnimation
            )
            animatorSet.duration = if (slowAnimation) 1000L else 200L

            animatorSet.addListener(object : Animator.AnimatorListener {
                // Both end and cancel come here. RUNNING becomes STOPPED and RUNNING_BACK becomes
                // NOT_STARTED; any other state is only logged.
                private fun setStateToStop() {
                    if (animState == AnimState.RUNNING) animState = AnimState.STOPPED
                    else if (animState == AnimState.RUNNING_BACK) animState = AnimState.NOT_STARTED
                    else log.w("Wrong value in animState ($animState) !")
                }

                override fun onAnimationStart(animation: Animator) = Unit
                override fun onAnimationEnd(animation: Animator) {
                    setStateToStop()
                }

                override fun onAnimationCancel(animation: Animator) {
                    setStateToStop()
                }

                override fun onAnimationRepeat(animation: Animator) = Unit
            })
            animatorSet.start()
        }
    }

    /**
     * Runs when a block finishes sliding back. It restores the colours, snaps the translation to
     * its resting value, and clears hideBlockAnimation, animState and lastYpos so the next pull
     * starts fresh. A cancelled slide does none of this.
     */
    private inner class CustomAnimationListener(val view: View) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) = Unit

        override fun onAnimationEnd(animation: Animator) {
            resetColors(view)
            view.translationY =
                if (view.id == R.id.nextEntryBlock) initialYOffset else 0f

            if (debugAnimation) {
                val block = if (view.id == R.id.nextEntryBlock) "bottom" else "top"
                log.w("Move animation " + hashCode() + " stopped for $block block ")
            }
            hideBlockAnimation = null
            animState = AnimState.NOT_STARTED
            lastYpos = 0
        }

        override fun onAnimationCancel(animation: Animator) = Unit
        override fun onAnimationRepeat(animation: Animator) = Unit
    }

    /**
     * A null result means the entry does not exist. In that case the content is hidden, the "no
     * entry" view is shown, the menu is emptied and the flag is set so onCreateOptionsMenu
     * inflates nothing.
     */
    private fun handleDiaryData(entryData: DiaryEntryWithAttachments?) {
        if (entryData == null) {
            log.e("The entry $entryId does not exist!", true)
            model.notLoadedFlag = true
            binding.content.isVisible = false
            binding.includeNoEntry.noEntry.isVisible = true
            menu?.clear()
            setTitlesInternal()
            return
        }

        // A menu cleared for a missing entry is built again for this one.
        if (model.notLoadedFlag) requireActivity().invalidateOptionsMenu()
        model.notLoadedFlag = false
        binding.content.isVisible = true
        binding.includeNoEntry.noEntry.isVisible = false

        // Copies the location rows onto the entry object, because updateMarkers reads them through
        // model.entry.
        entryData.diaryEntry.locations = entryData.locations.toMutableList()
        model.entry = entryData.diaryEntry

        if (entryData.locations.size > 0) {
            // The map is requested only once per view; onMapReady draws the markers. Later loads
            // redraw them directly through updateMarkers.
            if (map == null) {
                val api = GoogleApiAvailability.getInstance()
                val result =
                    api.isGooglePlayServicesAvailable(Application.instance)
                if (result == ConnectionResult.SUCCESS) {
                    binding.includeMapError.mapError.isVisible = false
                    (childFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment?)?.getMapAsync(
                        this
                    )
                } else {
                    binding.includeMapError.mapError.isVisible = true
                    // Tapping the error view shows the Play services resolution dialog (request
                    // code 1) when the error is user-resolvable, and a generic error toast
                    // otherwise.
                    binding.includeMapError.mapError.setOnClickListener {
                        if (api.isUserResolvableError(result)) {
                            api.getErrorDialog(requireActivity(), result, 1)?.apply { show() }
                        } else Toasty.error(requireActivity(), getString(R.string.wtf_error)).show()
                    }
                    log.e(
                        "Can't init map. Code: ${api.getErrorString(result)} ",
                        true
                    )
                }
            } else updateMarkers()
            binding.mapBlock.isVisible = true
        } else binding.mapBlock.isVisible = false

        // Both lists are cleared and refilled, so after a switch they hold only this entry's
        // attachments. Images and videos go to mediaFiles, voice notes to voiceNotes, and other
        // types are dropped.
        model.mediaFiles.clear()
        model.voiceNotes.clear()

        entryData.attachments.forEach {
            when (it.type) {
                AttachmentType.VIDEO,
                AttachmentType.IMAGE -> {
                    model.mediaFiles.add(it)
                }
                AttachmentType.VOICE -> {
                    model.voiceNotes.add(it)
                }
                else -> Unit
            }
        }
        binding.voiceNotes.isVisible = model.voiceNotes.isNotEmpty()

        // The adapter lives in the model, so it outlives the view. On later loads it gets the new
        // list through setData instead of being recreated.
        if (model.voiceNotesAdapter == null) {
            model.voiceNotesAdapter = VoiceNotesAdapter(model.voiceNotes)
        } else model.voiceNotesAdapter?.setData(model.voiceNotes)

        binding.voiceNotes.adapter = model.voiceNotesAdapter
        model.voiceNotesAdapter?.notifyDataSetChanged()

        // The long-click handler is set again on every load, so positions index into the list just
        // filled.
        model.voiceNotesAdapter?.longClickListener = { position, view, x, y ->
            showPopupMenu(model.voiceNotes[position], view, x, y)
        }

        // Chip views are reused across loads. New chips are added only when there are more tags
        // than children, and surplus chips are hidden. For example, 5 chips and 3 tags give a
        // delta of -2, so nothing is added, chips 0–2 get text and chips 3–4 are hidden.
        if (!entryData.diaryEntry.tags.isNullOrEmpty()) {
            binding.tags.isVisible = true
            // Add views for tags that don't have one yet
            val delta = entryData.diaryEntry.tags.size - binding.tags.childCount
            if (delta > 0) {
                for (i in 0 until delta) {
                    val chip = createChips(requireActivity(), "")
                    binding.tags.addView(chip)
                }
            }
            for (i in 0 until binding.tags.childCount) {
                val tag = binding.tags.getChildAt(i) as MaterialTextView
                if (i >= entryData.diaryEntry.tags.size) {
                    tag.isVisible = false // Hide unused views
                } else {
                    tag.isVisible = true
                    tag.text = entryData.diaryEntry.tags[i]
                    // Opens SearchFragment above this one, filtered by the chip's current text.
                    tag.setOnClickListener {
                        log.d("Tag is clicked (from EntryFragment)", true, "ui")
                        parentFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.frg_anim_in,
                                R.anim.frg_anim_out,
                                R.anim.frg_anim_in,
                                R.anim.frg_anim_out
                            )
                            .add(
                                R.id.container,
                                SearchFragment().also {
                                    it.arguments = Bundle().apply {
                                        putString("tag", tag.text.toString())
                                    }
                                },
                                "SearchFragment"
                            )
                            .addToBackStack("SearchFragment")
                            .commit()
                    }
                }
            }
        } else binding.tags.isVisible = false

        // Thumbnails are rebuilt from scratch on each load, unlike the tag chips.
        binding.imagesPlaceholder.removeAllViews()
        if (model.mediaFiles.isEmpty()) binding.imagesPlaceholder.isVisible = false
        else binding.imagesPlaceholder.isVisible = true
        fillImages(
            model.mediaFiles,
            layoutInflater,
            requireActivity(),
            binding.imagesPlaceholder,
            false,
        ) { position, longClick, imgView, x, y, playVideo ->
            log.d(
                "Image $position is clicked (entryId=$entryId longClick=${longClick} fileName=${File(
                    model.mediaFiles[position].path
                ).name}",
                true,
                "ui"
            )
            // A long press opens the save/share popup. A short tap opens the viewer with the entry
            // id, the position in mediaFiles and whether a video should start playing.
            if (longClick)
                showPopupMenu(model.mediaFiles[position], imgView, x, y)
            else {
                parentFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.frg_anim_in,
                        R.anim.frg_anim_out,
                        R.anim.frg_anim_in,
                        R.anim.frg_anim_out
                    )
                    .add(
                        R.id.container,
                        ImageViewerFragment().also {
                            it.arguments = bundleOf(
                                "id" to entryId,
                                "img" to position,
                                "playVideo" to playVideo
                            )
                        },
                        "ImageViewerFragment"
                    )
                    .addToBackStack("ImageViewerFragment")
                    .commit()
            }
        }
        // With formatting enabled, the stored text is parsed as HTML by aztecFromHtml; otherwise
        // it is shown as stored.
        binding.text.text = if (Settings.useFormatting)
            aztecFromHtml(entryData.diaryEntry.text)
        else entryData.diaryEntry.text
        // A value of -1 for the font or the size means the entry uses the global setting.
        val fontId =
            if (entryData.diaryEntry.fontId != -1) entryData.diaryEntry.fontId
            else Settings.fontId
        binding.text.setFont(FontProvider.getFontById(fontId).typeface)
        binding.text.textSize =
            if (entryData.diaryEntry.fontSize != -1) entryData.diaryEntry.fontSize.toFloat()
            else Settings.fontSize.toFloat()

        setTitlesInternal()
        if (entryData.diaryEntry.background == null) {
            binding.content.background = null
            return
        }
        // An unknown background id gives a warning toast and clears the background on the
        // in-memory entry. A known one is decoded and tiled in both directions.
        val bg = BackgroundAdapter.getBackgroundById(entryData.diaryEntry.background!!)
        if (bg == null) {
            log.e("Background ${entryData.diaryEntry.background!!} is missing!", true)
            Toasty.warning(
                requireActivity(),
                getString(R.string.background_is_missing),
                Toast.LENGTH_LONG
            ).show()
            entryData.diaryEntry.background = null
        } else {
            val bmp = BitmapFactory.decodeResource(resources, bg)
            val bgDrawable = BitmapDrawable(resources, bmp)
            bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            // Drawable alpha runs from 0 to 255, so 90 leaves the pattern faint behind the text.
            bgDrawable.alpha = 90
            binding.content.background = bgDrawable
        }
    }

    /**
     * Called back by saveMediaFile with the outcome of the copy; shows an error or a success
     * toast.
     */
    override fun filesCopied(files: List<String>, errorFlag: Boolean) {
        if (errorFlag) Toasty.error(
            requireActivity(),
            R.string.wtf_error
        ).show()
        else Toasty.success(
            requireActivity(),
            R.string.file_saved_successfully
        ).show()
    }

    /**
     * The menu is kept so handleDiaryData can clear it for a missing entry. It is inflated only
     * when an entry is loaded.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        this.menu = menu
        if (!model.notLoadedFlag) inflater.inflate(R.menu.entry_frg_menu, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FrgEntryBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The animations are cancelled, and the map-button listener removed, so no end action touches
     * views of the destroyed layout. The voice-note list drops the model-held adapter so the
     * adapter is not bound to the old view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        toggleMapScrollingAnim?.cancel()
        toggleMapScrollingAnim?.setListener(null)
        animationSet?.cancel()
        hideBlockAnimation?.cancel()
        binding.voiceNotes.adapter = null
        // The map belongs to the destroyed view; a new view asks its own map again.
        map = null
    }

    /**
     * Copies "latitude,longitude" as plain text. The toast appears even if the clipboard service
     * was not obtained.
     */
    override fun onInfoWindowClick(marker: Marker) {
        log.d("Click on info window, copy coordinates", true, "ui")
        val clipboard = ContextCompat.getSystemService(
            Application.instance,
            ClipboardManager::class.java
        )
        clipboard?.apply {
            val clip = ClipData.newPlainText(
                "GPS coordinates",
                "${marker.position.latitude},${marker.position.longitude}"
            )
            setPrimaryClip(clip)
        }
        Toasty.success(requireActivity(), getString(R.string.coordinates_copied)).show()
    }

    /**
     * Builds a geo: URI with the marker position and the current camera zoom, or zoom 0 without a
     * map. Any exception from startActivity, for example when no app handles geo URIs, ends in an
     * error toast.
     */
    override fun onInfoWindowLongClick(marker: Marker) {
        log.d(
            "Long click on info window, try to open location in the third-party application",
            true, "ui"
        )

        val lat = marker.position.latitude
        val lon = marker.position.longitude
        val zoom = map?.cameraPosition?.zoom ?: 0
        val gmmIntentUri = Uri.parse("geo:$lat,$lon?z=${zoom}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        try {
            startActivity(mapIntent)
        } catch (e: Exception) {
            log.e(
                "Unable to open a location in a third-party application",
                e,
                true
            )
            Toasty.error(
                requireActivity(),
                R.string.wtf_error
            ).show()
        }
    }

    /**
     * Gesture settings follow Settings.mapScrollEnabled, and the lock button in onViewCreated
     * changes them later.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.setOnMarkerClickListener(this)
        googleMap.setOnInfoWindowClickListener(this)
        googleMap.setOnInfoWindowLongClickListener(this)
        googleMap.uiSettings.isCompassEnabled = true
        googleMap.uiSettings.isMapToolbarEnabled = true
        googleMap.uiSettings.isScrollGesturesEnabled = Settings.mapScrollEnabled
        googleMap.uiSettings.isZoomGesturesEnabled = Settings.mapScrollEnabled
        googleMap.uiSettings.isRotateGesturesEnabled = Settings.mapScrollEnabled
        // A map tap fades the lock button in or out. isEnabled serves as the shown/hidden flag and
        // flips only when the fade ends; any running fade and its end action are dropped first, so
        // quick taps do not stack.
        googleMap.setOnMapClickListener {
            log.d("Map is clicked. ${if (binding.toggleMapScrolling.isEnabled) "Hide" else "Show"} the button",
                true,
                "ui")

            toggleMapScrollingAnim?.cancel()
            toggleMapScrollingAnim?.setListener(null)
            binding.toggleMapScrolling.clearAnimation()

            if (binding.toggleMapScrolling.isEnabled) {
                toggleMapScrollingAnim = binding.toggleMapScrolling.animate().setDuration(200)
                    .alpha(0f).withEndAction {
                        binding.toggleMapScrolling.isEnabled = false
                    }.apply { start() }
            } else {
                toggleMapScrollingAnim = binding.toggleMapScrolling.animate().setDuration(200)
                    .alpha(1f).withEndAction {
                        binding.toggleMapScrolling.isEnabled = true
                    }.apply { start() }
            }
        }

        (childFragmentManager.findFragmentById(R.id.mapFragment) as? FocusMapFragment)?.listener = (
            object : FocusMapFragment.OnTouchListener {
                // While map gestures are enabled, a touch on the map stops the scroll view from
                // taking the drag, so panning moves the map rather than the page.
                override fun onTouch() {
                    if (Settings.mapScrollEnabled)
                        binding.scrollView?.requestDisallowInterceptTouchEvent(true)
                }
            })
        // Markers are drawn here because updateMarkers needs map to be non-null.
        updateMarkers()
    }

    /**
     * Returning true consumes the click, so the map's default reaction is skipped and only the
     * info window is shown.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        log.d("Marker is clicked, show info window", true, "ui")
        marker.showInfoWindow()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_edit -> {
                // Taps closer together than CLICK_DELAY are swallowed, so one double tap cannot
                // open two edit screens.
                if (SystemClock.elapsedRealtime() - lastClickTime < CLICK_DELAY) return true
                lastClickTime = SystemClock.elapsedRealtime()
                // The draft lookup runs on the calling thread and is compared with entryId to
                // choose among three cases: no draft, a draft of this entry, or a draft of another
                // entry, which needs the overwrite dialog.
                val draftId = DiaryDatabase.instance.diaryDao().getDraft()
                log.d(
                    "Menu item \"Edit entry\" is clicked. (draftId: $draftId)",
                    true,
                    "ui"
                )
                // Stops voice playback before leaving for the edit screen or the dialog.
                model.voiceNotesAdapter?.stop()
                if (draftId == null) {
                    // There are no drafts, create a new one
                    openEditFragment(entryId)
                } else if (draftId == entryId) {
                    // Clicked entry is same as stored draft
                    openEditFragment(0L)
                } else {
                    // Another entry was modified
                    DraftRewriteDialog().also {
                        it.arguments = Bundle().also {
                            it.putLong("id", entryId)
                        }
                    }.show(parentFragmentManager, "DraftRewriteDialog")
                }
                true
            }

            // Shares all images, videos and voice notes together with the displayed text;
            // model.entry must already be loaded.
            R.id.menu_share -> {
                val files = ArrayList<DiaryAttachment>().also {
                    it.addAll(model.mediaFiles + model.voiceNotes)
                }
                shareEntry(requireActivity(), files, model.entry!!, binding.text.text.toString())
                true
            }

            else -> false
        }
    }

    /**
     * Offers save and share for one attachment. The save label reads "save to gallery" for images
     * and videos and "save file" for other types.
     */
    private fun showPopupMenu(
        diaryFile: DiaryAttachment,
        view: View,
        x: Int,
        y: Int
    ) {
        val items = listOf(
            IconMenuItem(
                if (diaryFile.type == AttachmentType.VIDEO || diaryFile.type == AttachmentType.IMAGE)
                    R.string.save_to_gallery else R.string.save_file,
                R.drawable.ic_save
            ) {
                log.d("\"Save media to gallery\" is clicked (EntryFragment)", true, "ui")
                // From Android Q on, the save runs directly. On older versions the write
                // permission is checked first; if it is missing, the file is stashed and the save
                // resumes in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    saveMediaFile(diaryFile, this)
                else {
                    if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        selectedMediafile = diaryFile
                        requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            EXTERNAL_STORAGE_WRITE_REQUEST
                        )
                    } else saveMediaFile(diaryFile, this)
                }
            },
            IconMenuItem(R.string.share, R.drawable.ic_share) {
                log.d("\"Share media\" is clicked (EntryFragment)", true, "ui")
                shareFile(requireActivity(), File(diaryFile.path))
            },
        )
        IconPopupMenu(view, items).show(x, y)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        binding.text.movementMethod = LinkMovementMethod.getInstance()

        // Missing arguments give id -1. The "srcBundle" argument must be present, because it is
        // dereferenced with !! straight after.
        entryId = arguments?.getLong("id") ?: -1
        entrySourceBundle = arguments?.getParcelable("srcBundle")
        model.loadDiaryEntry(entryId, entrySourceBundle!!)
        model.entryWithAttachments.observe(viewLifecycleOwner) {
            handleDiaryData(it)
        }
        model.prevEntryId.observe(viewLifecycleOwner) {
            prevEntryId = it
        }
        model.nextEntryId.observe(viewLifecycleOwner) {
            nextEntryId = it
        }

        binding.toggleMapScrolling.setImageResource(
            if (Settings.mapScrollEnabled) R.drawable.ic_lock_open
            else R.drawable.ic_lock_closed
        )
        binding.toggleMapScrolling.setOnClickListener {
            val isEnabled = !Settings.mapScrollEnabled
            Settings.mapScrollEnabled = isEnabled
            map?.uiSettings?.isScrollGesturesEnabled = isEnabled
            map?.uiSettings?.isZoomGesturesEnabled = isEnabled
            map?.uiSettings?.isRotateGesturesEnabled = isEnabled
            log.d("Map scrolling is ${if (isEnabled) "enabled" else "disabled"}", true, "ui")
            binding.toggleMapScrolling.setImageResource(
                if (isEnabled) R.drawable.ic_lock_open
                else R.drawable.ic_lock_closed
            )
        }

        binding.scrollView.setOnOverScrollChangeListener(this)
        // The lock button starts hidden and disabled; a map tap fades it in.
        binding.toggleMapScrolling.apply {
            isEnabled = false
            alpha = 0f
        }

        // The next block starts pushed down by the block height, and this height is also the first
        // overscroll limit until insets arrive.
        val bottomBlockH = resources.getDimension(R.dimen.entryNavBlockHeight)
        initialYOffset = bottomBlockH
        binding.nextEntryBlock.translationY = bottomBlockH
        maxOverScroll = bottomBlockH.toInt()
        // Pads the content and toolbar for the system bars, and keeps both blocks clear of display
        // cutouts.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            binding.content.setPadding(bars.left, 0, bars.right, bars.bottom)
            binding.toolbar.setPadding(bars.left, 0, bars.right, 0)
            val margin = convertDpToPixel(2)
            binding.prevEntryBlock.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                // Places the previous block just under the toolbar's top edge so it sits hidden
                // until pulled. For example, a top bar of 63, an action bar of 147, a block of 126
                // and a 2dp margin of 5 give a margin of 79 px.
                topMargin = bars.top + requireActivity().getDimensionFromAttr(
                    R.attr.actionBarSize
                ) - bottomBlockH.toInt() - margin
                rightMargin = cutout.right
                leftMargin = cutout.left
            }
            binding.nextEntryBlock.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                rightMargin = cutout.right
                leftMargin = cutout.left
            }
            // For example, a bottom inset of 0, 8dp = 21 px and a block of 126 give a limit of 147
            // px.
            maxOverScroll = max(bars.bottom, convertDpToPixel(8)) + bottomBlockH.toInt()
            insets
        }
    }

    /**
     * Clears the map and redraws from model.entry's locations. A camera row moves the camera and
     * sets the map type; any other row adds a flat marker titled with its name. If several camera
     * rows exist, the last one in the list wins.
     */
    private fun updateMarkers() {
        if (map == null) {
            log.e("Can't update markers, map is null", true)
            return
        }
        if (model.entry == null) {
            log.e("Can't update markers, entry is null", true)
            return
        }
        map?.clear()
        model.entry!!.locations.forEach {
            if (it.camera) {
                map?.moveCamera(CameraUpdateFactory.newCameraPosition(it.getCameraPosition()))
                map?.mapType = it.mapMode.codes.first
            } else {
                val latLng = LatLng(it.latitude, it.longitude)
                map?.addMarker(
                    MarkerOptions().position(latLng)
                        .title(it.name)
                        .flat(true)
                )
            }
        }
    }

    /**
     * Ignored while a block is still sliding back. Otherwise the pulled block slides to rest with
     * an interpolator that first moves slightly backward. The entry changes only if the progress
     * was at least 90.
     */
    override fun onOverscrollEnd() {
        if (hideBlockAnimation != null) return

        thresholdReached = false
        hideBlockAnimation?.cancel()
        if (lastYpos == 0) return
        if (lastYpos > 0) {
            hideBlockAnimation = binding.prevEntryBlock.animate()
                .setInterpolator(AnticipateInterpolator())
                .translationY(0f).setDuration(200L.takeIf { !slowAnimation } ?: 1800L).apply {
                    this.setListener(CustomAnimationListener(binding.prevEntryBlock))
                }.also { it.start() }
            // overscrollProgress still reads the pull distance here, because lastYpos is reset
            // only when the slide animation ends.
            if (overscrollProgress >= overscrollActionThreshold) changeEntry(false)
            return
        }
        hideBlockAnimation = binding.nextEntryBlock.animate()
            .setInterpolator(AnticipateInterpolator())
            .translationY(initialYOffset)
            .setDuration(200L.takeIf { !slowAnimation } ?: 1800L).apply {
                this.setListener(CustomAnimationListener(binding.nextEntryBlock))
            }.also { it.start() }
        if (overscrollProgress >= overscrollActionThreshold) changeEntry(true)
    }

    /**
     * A positive y is a pull at the top toward the previous entry, a negative y a pull at the
     * bottom toward the next. Input is ignored when that neighbour does not exist or a slide-back
     * is running.
     */
    override fun onOverscroll(y: Int) {
        if ((y > 0 && prevEntryId == null) || (y < 0 && nextEntryId == null)
            || hideBlockAnimation != null
        ) return

        // Scales the raw value by a quarter of the density, so the block moves slower than the
        // finger. For example, y = 400 at density 2.75 gives 275.
        val yPosDp = (y * (resources.displayMetrics.density / 4)).toInt()
        if (y == 0) {
            // The cancel triggers the set's listener, which changes animState. animState is set
            // after the cancel so that NOT_STARTED is the final value.
            animationSet?.cancel()
            hideBlockAnimation?.cancel()
            resetColors(binding.prevEntryBlock)
            resetColors(binding.nextEntryBlock)
            thresholdReached = false
            animState = AnimState.NOT_STARTED
            lastYpos = 0
            binding.prevEntryBlock.translationY = 0f
            binding.nextEntryBlock.translationY = initialYOffset
            return
        }
        // Past the limit, the block is pinned at maxOverScroll once and the colour change starts.
        // Further movement is ignored until the pull comes back inside the limit.
        if (abs(yPosDp) > maxOverScroll) {
            if (!thresholdReached) {
                if (y > 0) {
                    binding.prevEntryBlock.translationY = maxOverScroll.toFloat()
                    lastYpos = maxOverScroll
                } else {
                    binding.nextEntryBlock.translationY = initialYOffset - maxOverScroll
                    lastYpos = -maxOverScroll
                }
                if (animState == AnimState.NOT_STARTED) {
                    animState = AnimState.RUNNING
                    initColorAnimations(y > 0, reverse = false)
                }
                thresholdReached = true
            }
            return
        }
        lastYpos = yPosDp
        if (lastYpos > 0) {
            // Crossing 90 starts the colour change only from NOT_STARTED. Falling back below runs
            // it in reverse only after the forward run has STOPPED, so a run in progress is never
            // interrupted.
            if (overscrollProgress >= overscrollActionThreshold) {
                if (animState == AnimState.NOT_STARTED) {
                    animState = AnimState.RUNNING
                    initColorAnimations(true, reverse = false)
                }
            } else if (animState == AnimState.STOPPED) {
                animState = AnimState.RUNNING_BACK
                initColorAnimations(true, reverse = true)
            }
            binding.prevEntryBlock.translationY = lastYpos.toFloat()
        } else {
            if (overscrollProgress >= overscrollActionThreshold) {
                if (animState == AnimState.NOT_STARTED) {
                    animState = AnimState.RUNNING
                    initColorAnimations(false, reverse = false)
                }
            } else if (animState == AnimState.STOPPED) {
                animState = AnimState.RUNNING_BACK
                initColorAnimations(false, reverse = true)
            }
            // The next block moves up from its hidden offset by the pull distance, for example 126
            // + (-100) = 26.
            binding.nextEntryBlock.translationY = initialYOffset + lastYpos
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            EXTERNAL_STORAGE_WRITE_REQUEST -> {
                // Only a single granted result continues the save of the stashed attachment;
                // anything else shows the permission dialog. The stash is cleared in both cases.
                if ((grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    saveMediaFile(selectedMediafile!!, this)
                else NoPermissionsDialog().also {
                    it.arguments = Bundle().apply {
                        putInt("message", R.string.storage_perminssion_needed)
                        putInt("icon", R.drawable.ic_storage)
                    }
                }.show(parentFragmentManager, NoPermissionsDialog::class.simpleName)
                selectedMediafile = null
            }
        }
    }

    /**
     * Linear map of input from one range to another. For example, scale(45, 0, 150, 0, 100) gives
     * 100 * 45 / 150 = 30.
     */
    fun scale(
        input: Float,
        inMin: Float,
        inMax: Float,
        outMin: Float,
        outMax: Float
    ): Float {
        return (outMax - outMin) * (input - inMin) / (inMax - inMin) + outMin
    }

    /**
     * Returns early when there is no activity or the binding has not been inflated yet. Otherwise
     * it installs this toolbar as the action bar, with the up arrow popping the back stack, and
     * refreshes the titles.
     */
    override fun updateTitles() {
        if (activity == null) return
        if (!this::binding.isInitialized) return
        (activity as MainActivity).setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }
        setTitlesInternal()
        (activity as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
