/*
 * Edits one diary entry. The code loads it through EntryEditModel and shows its text in an Aztec
 * editor with a formatting toolbar, and it lets the user set tags, mood, background, font, date,
 * map locations, photos, videos and voice notes. Almost every user action writes into model.entry
 * and sets model.entryChanged. The back arrow, saveDraft and the save menu item read that flag to
 * decide whether to ask, autosave or persist. Camera results, picker results and
 * PrepareFilesListener callbacks all end in attachFiles, which turns paths into draft attachments,
 * redraws the thumbnails and autosaves. onViewCreated must call loadDiaryEntry before any setup
 * reads model.entry, and onStop cancels queued runnables, closes popups and autosaves when
 * model.saveOnExit allows.
 */
package ru.cynetra.safediary.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Shader.TileMode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar

import es.dmoral.toasty.Toasty

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

import org.wordpress.aztec.AztecText
import org.wordpress.aztec.AztecTextFormat
import org.wordpress.aztec.ITextFormat

import ru.cynetra.safediary.APP_DIR_MEDIA
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.BackgroundAdapter
import ru.cynetra.safediary.FontProvider
import ru.cynetra.safediary.MainActivity
import ru.cynetra.safediary.MediaInfo
import ru.cynetra.safediary.R
import ru.cynetra.safediary.SHOW_KEYBOARD_DELAY
import ru.cynetra.safediary.Settings
import ru.cynetra.safediary.convertDpToPixel
import ru.cynetra.safediary.fillImages
import ru.cynetra.safediary.getColorFromAttr
import ru.cynetra.safediary.getDateFileName
import ru.cynetra.safediary.readableFileSize
import ru.cynetra.safediary.setFont
import ru.cynetra.safediary.databinding.FrgEntryEditBinding
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryLocation
import ru.cynetra.safediary.fragments.dialogs.AdNotificationDialog
import ru.cynetra.safediary.fragments.dialogs.DateTimePicker
import ru.cynetra.safediary.fragments.dialogs.ExitEditModeDialog
import ru.cynetra.safediary.fragments.dialogs.FontDialog
import ru.cynetra.safediary.fragments.dialogs.NoPermissionsDialog
import ru.cynetra.safediary.fragments.dialogs.PrepareFilesDialog
import ru.cynetra.safediary.fragments.dialogs.PrepareFilesListener
import ru.cynetra.safediary.fragments.dialogs.VoiceRecordDialog
import ru.cynetra.safediary.fragments.models.EntryEditModel
import ru.cynetra.safediary.fragments.views.Balloon
import ru.cynetra.safediary.fragments.views.CheckableView
import ru.cynetra.safediary.fragments.views.FocusMapFragment
import ru.cynetra.safediary.fragments.views.IconMenuColors
import ru.cynetra.safediary.fragments.views.IconMenuItem
import ru.cynetra.safediary.fragments.views.IconPopupMenu
import ru.cynetra.safediary.fragments.views.TagsPopup
import ru.cynetra.safediary.log
import ru.cynetra.safediary.voice.VoiceNotesAdapter

/**
 * The fragment is itself the listener for the toolbar buttons, the heading PopupMenu, the
 * file-preparation callback, the Google map and TagsPopup, so each of those can be wired by
 * passing this.
 */
class EntryEditFragment : BaseFragment(),
    View.OnClickListener,
    PopupMenu.OnMenuItemClickListener,
    PrepareFilesListener,
    OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnInfoWindowClickListener,
    TagsPopup.Listener {

    /**
     * Autocomplete source for tagTextInput. It stays null until tagsLive first emits, is created
     * on that emission, and is cleared and refilled in place on every later emission.
     */
    private var adapter: ArrayAdapter<String>? = null
    /**
     * Kept as a field so onStop can dismiss the tip if it is still showing.
     */
    private var attachVideoBalloon: Balloon? = null
    /**
     * Rebuilt on every click of the attach button after the previous instance is dismissed. The
     * pre-draw listener and onStop read it.
     */
    private var attachmentsMenu: IconPopupMenu? = null
    private lateinit var binding: FrgEntryEditBinding
    /**
     * Created in onViewCreated before initEditor runs, because initEditor forces
     * onSelectionChanged(0, 0), which reaches selectHeadingMenuItem and reads this menu.
     */
    private lateinit var headingMenu: PopupMenu


    /**
     * Null until onMapReady runs. onLocationSelected uses the null check to choose between
     * first-time mapInit and a plain marker refresh.
     */
    private var map: GoogleMap? = null

    /**
     * Start layer for the next cross-fade in setEntryBackground. Only animated calls update it, so
     * the first animated change after loading fades from the surface color.
     */
    private var oldBackground: Drawable? = null
    /**
     * Set after the first handled save. Repeated taps on the save item then return at once, so the
     * entry is not saved and the back stack is not popped a second time.
     */
    private var saveClicked = false
    /**
     * Read from the arguments in onViewCreated. When true, saving pops straight back without the
     * ad path, and onViewCreated does not post the delayed keyboard opening.
     */
    private var skipAd = false
    private var tagsPopup: TagsPopup? = null

    private var textColorPicker: ColorPickerWindow? = null

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * fragment reaches the started state. The Boolean result tells whether the camera wrote to the
     * Uri passed to launch.
     */
    private val takePhoto: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) {
            handleNewMedia(it, false)
        }

    /**
     * Same flow as takePhoto, except that handleNewMedia gets isVideo = true and clears or deletes
     * model.videoFile instead of photoFile.
     */
    private val takeVideo: ActivityResultLauncher<Uri> =
        registerForActivityResult(TakeVideoContract()) {
            handleNewMedia(it, true)
        }

    /**
     * Places the video tip once the new attachments menu has been laid out, because
     * getLocationOnScreen only returns real coordinates after layout. It unregisters itself first
     * so it runs once. It then shows the balloon 2 dp above the menu's top-left corner and returns
     * true so the frame still draws.
     */
    private val attachmentsMenuPreDrawListener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            //remove the listener when it's done its job
            attachmentsMenu?.binding?.root?.viewTreeObserver?.removeOnPreDrawListener(this)

            //get the desired location of the popup's top left corner
            val location = IntArray(2)
            attachmentsMenu!!.binding.root.getLocationOnScreen(location)
            val x = location[0]
            val y = location[1]

            attachVideoBalloon = Balloon(
                requireActivity(),
                getString(R.string.attach_video_tips), R.drawable.ic_videocam,
                listener = { _, balloon -> balloon.dismiss() })
            attachVideoBalloon?.showAtLocation(x, y - convertDpToPixel(2))
            return true
        }
    }

    /**
     * Maps ITextFormat names to toolbar buttons. The keys must equal the name property of the
     * styles returned by getAppliedStyles, because onSelectionChanged and onClick look buttons up
     * by that name. The heading, font and color buttons are not in the map.
     */
    private val editorPanelButtons: MutableMap<String, CheckableView> = mutableMapOf()

    /**
     * The ViewModel outlives the view, so the entry, media lists, camera position and UI flags
     * survive recreation, and onViewCreated reads them back instead of resetting them.
     */
    val model: EntryEditModel by viewModels()

    /**
     * Creates the chip only. For new tags, validateTag has already appended the string to
     * model.entry.tags, so callers validate first; the restore loop in initTags is the one
     * exception. The chip goes at index childCount - 1, just before the group's final child: with
     * two chips plus that child, idx is 2.
     */
    private fun addTag(tagText: String) {
        val chip = Chip(context)
        chip.text = tagText
        chip.isCloseIconVisible = true
        chip.setEnsureMinTouchTargetSize(false)
        chip.ellipsize = TextUtils.TruncateAt.END
        val idx = binding.tags.childCount - 1
        val params = ChipGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        binding.tags.addView(chip, idx, params)
        // Removes the chip view and then the first model tag with the same text. validateTag keeps
        // tags unique, so stopping at the first match is enough.
        chip.setOnCloseIconClickListener { view ->
            log.d("Tag was removed by click", true, "ui")
            binding.tags.removeView(view)
            model.entryChanged = true
            for (i in 0 until model.entry.tags.size) {
                if (model.entry.tags[i] == chip.text) {
                    model.entry.tags.removeAt(i)
                    break
                }
            }
        }
    }

    /**
     * Common end point for camera, picker and prepared-file results. Each path becomes a draft
     * attachment: an image if BitmapFactory can read its bounds, otherwise a video. errorFlag only
     * adds an error toast; the paths that did arrive are still attached.
     */
    private fun attachFiles(files: List<String>, errorFlag: Boolean) {
        for (path in files) {
            val att: DiaryAttachment
            if (isImage(path)) {
                att = DiaryAttachment.createImage(path, 0L)
                att.draft = true
            } else {
                att = DiaryAttachment.createVideo(path, 0L)
                att.draft = true
            }
            // The check runs before the current file is appended, so when three files are added to
            // an empty list, only the first becomes the main image and sets mainImage and
            // mainAttachmentType.
            if (model.mediaFiles.isEmpty()) {
                att.isMainImage = true
                model.entry.mainImage = att.path
                model.entry.mainAttachmentType = att.type
            }
            model.mediaFiles.add(att)
        }
        if (errorFlag) {
            Toasty.error(requireActivity(), R.string.wtf_error).show()
        }
        // fillImages receives the whole list, so the strip is emptied and rebuilt from every
        // attachment rather than appended to.
        binding.imagesPlaceholder.removeAllViews()
        if (model.mediaFiles.isEmpty()) {
            binding.imagesPlaceholder.visibility = GONE
        } else {
            binding.imagesPlaceholder.visibility = VISIBLE
        }
        fillImages(
            model.mediaFiles,
            layoutInflater,
            requireActivity(),
            binding.imagesPlaceholder,
            true,
            photoDeleteListener,
            photoClickListener
        )
        // Scrolls to the bottom so the freshly added thumbnails are in view.
        binding.scrollView.fullScroll(View.FOCUS_DOWN)
        // saveDraft persists only when model.entryChanged is already set; handleMediaFiles sets
        // the flag before it reaches here.
        saveDraft()
    }

    /**
     * Copies a content Uri into the app's media folder under a name produced by getDateFileName
     * and returns the new absolute path. The descriptor is opened read-only, and the whole source
     * size is passed to FileChannel.transferTo. The finally block closes both streams and the
     * descriptor even when the transfer throws, and the exception still reaches handleMediaFiles,
     * which sets ioFlag.
     */
    @Throws(Exception::class)
    private fun copyFile(src: Uri, fileName: String): String {
        // Open a specific media item using ParcelFileDescriptor.
        val resolver = requireContext().contentResolver

        // "rw" for read-and-write;
        // "rwt" for truncating or overwriting existing file contents.
        val readOnlyMode = "r"
        // A null descriptor from the resolver becomes an exception, so the caller treats it like
        // any other copy failure.
        val srcPFD = resolver.openFileDescriptor(src, readOnlyMode) ?:
        throw Exception("Can't open FileDescriptor")

        // The start time only feeds the duration written to the log below.
        val start = SystemClock.elapsedRealtime()
        // The media folder is created on demand; mkdir makes a single level directly under
        // filesDir.
        val outFile = File(Application.instance.filesDir, APP_DIR_MEDIA)
        if (!outFile.exists()) {
            outFile.mkdir()
        }
        val dstFile = getDateFileName(outFile, fileName)
        val inStream = FileInputStream(srcPFD.fileDescriptor)
        val outStream = FileOutputStream(dstFile)
        val inChannel = inStream.channel
        val outChannel = outStream.channel
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel)
        } finally {
            inStream.close()
            outStream.close()
            srcPFD.close()
        }

        val total = SystemClock.elapsedRealtime() - start
        log.d("File ${fileName} (size=${readableFileSize(dstFile.length())}) copied for $total msec. New name: ${dstFile.name}")

        return dstFile.absolutePath
    }

    /**
     * Scrolls down by format_bar_scroll_block_height 200 ms after the tag input is clicked or
     * focused. The isAdded and binding checks skip the scroll if the view is gone by the time the
     * runnable runs.
     */
    private fun delayedScroll() {
        hanlder.postDelayed({
            if (isAdded && this::binding.isInitialized) {
                binding.scrollView.scrollBy(0,
                    resources.getDimension(R.dimen.format_bar_scroll_block_height).toInt())
            }
        }, 200)
    }

    /**
     * Removes the chip just before the final child together with the last model tag, which relies
     * on chips and model.entry.tags being in the same order. childCount > 1 means at least one
     * chip sits before that final child.
     */
    private fun deleteLeftTag() {
        if (binding.tags.childCount > 1) {
            binding.tags.removeViewAt(binding.tags.childCount - 2)
            model.entry.tags.removeAt(model.entry.tags.size - 1)
        }
    }

    /**
     * On success, the file the model holds in photoFile or videoFile is attached and the reference
     * cleared. On failure or cancel, that file is deleted and cleared. Because the reference lives
     * in the ViewModel, it is still available if a configuration change recreated the fragment
     * while the camera was open.
     */
    private fun handleNewMedia(isSuccessfullyTaken: Boolean, isVideo: Boolean) {
        val mediaType = if (isVideo) "video" else "photo"
        if (isSuccessfullyTaken) {
            Application.logEvent(if (isVideo) "diary_take_video" else "diary_take_photo")
            val mediaFile = if (isVideo) model.videoFile else model.photoFile
            if (mediaFile != null) {
                log.d("$mediaType taken successfully! Size: ${readableFileSize(mediaFile.length())}")
                attachFiles(listOf(mediaFile.toString()), false)
                if (isVideo) {
                    model.videoFile = null
                } else {
                    model.photoFile = null
                }
            } else {
                log.e("Can't take $mediaType (path is null)", true, "ui")
            }
        } else {
            if (isVideo) {
                model.videoFile?.delete()
                model.videoFile = null
            } else {
                model.photoFile?.delete()
                model.photoFile = null
            }
            log.w("Can't take $mediaType (canceled by user)", true, "ui")
        }
    }

    /**
     * Loads the entry text, parsed as HTML only when Settings.useFormatting is on, and then wires
     * selection sync, autoscroll and the toolbar buttons. The TextWatcher is added after the text
     * is loaded, so the initial fill does not mark the entry as changed.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun initEditor() {
        binding.editor.setCalypsoMode(false)
        log.measure("Editor time ???? ") {
            if (Settings.useFormatting) {
                binding.editor.fromHtml(model.entry.text)
            } else {
                binding.editor.setText(model.entry.text)
            }
        }
        // Unchecks every registered button, then checks those whose format name appears in the
        // applied styles at the selection. A bold-italic selection checks formatBold and
        // formatItalic, and style names without a button are skipped by the ?. lookup.
        binding.editor.setOnSelectionChangedListener(object : AztecText.OnSelectionChangedListener {
            override fun onSelectionChanged(selStart: Int, selEnd: Int) {
                if (!this@EntryEditFragment::binding.isInitialized) return
                val styles = binding.editor.getAppliedStyles(selStart, selEnd)
                for (button in editorPanelButtons.values) {
                    button.setChecked(false)
                }
                for (entry in styles) {
                    editorPanelButtons[entry.name]?.setChecked(true)
                }
                selectHeadingMenuItem(styles)
            }
        })
        // Marks the entry changed. When the cursor is within 10 characters of the end (for a
        // length of 200, positions 190 to 200), it removes and reposts scroller with a 100 ms
        // delay, so fast typing leaves a single pending scroll. Nothing is posted unless the
        // fragment is RESUMED.
        binding.editor.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                model.entryChanged = true
                val endPoint = binding.editor.length()
                val buffer = 10
                val cursor = binding.editor.selectionEnd
                if (cursor in endPoint - buffer..endPoint) {
                    hanlder.removeCallbacks(scroller)
                    if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                        hanlder.postDelayed(scroller, 100)
                    }
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })
        // Forces one selection pass so the button states and the heading menu match the text that
        // was just loaded.
        binding.editor.onSelectionChanged(0, 0)
        // Each checkable button is stored under the exact AztecTextFormat name that
        // getAppliedStyles reports for it.
        binding.formatBold.setOnClickListener(this)
        editorPanelButtons["FORMAT_BOLD"] = binding.formatBold
        binding.formatItalic.setOnClickListener(this)
        editorPanelButtons["FORMAT_ITALIC"] = binding.formatItalic
        binding.formatStrike.setOnClickListener(this)
        editorPanelButtons["FORMAT_STRIKETHROUGH"] = binding.formatStrike
        binding.formatUnderline.setOnClickListener(this)
        editorPanelButtons["FORMAT_UNDERLINE"] = binding.formatUnderline
        binding.formatLink.setOnClickListener(this)
        editorPanelButtons["FORMAT_LINK"] = binding.formatLink
        binding.formatAlignLeft.setOnClickListener(this)
        editorPanelButtons["FORMAT_ALIGN_LEFT"] = binding.formatAlignLeft
        binding.formatAlignCenter.setOnClickListener(this)
        editorPanelButtons["FORMAT_ALIGN_CENTER"] =
            binding.formatAlignCenter
        binding.formatAlignRight.setOnClickListener(this)
        editorPanelButtons["FORMAT_ALIGN_RIGHT"] = binding.formatAlignRight
        binding.formatHeading.setOnClickListener(this)
        binding.formatFont.setOnClickListener(this)
        // Editor text color follows the theme's colorOnSurface.
        binding.editor.setTextColor(requireActivity().getColorFromAttr(R.attr.colorOnSurface))
        binding.textColor.setOnClickListener(this)
        // The debug button is wired here but hidden again in onViewCreated.
        binding.debug.setOnClickListener(this)
    }

    /**
     * The showTags button opens TagsPopup when the input is empty and adds the typed tag
     * otherwise; setButtonStateDrawable swaps its icon to match. Existing entry tags are restored
     * as chips without validateTag, which would reject them as duplicates because they are already
     * in model.entry.tags.
     */
    private fun initTags() {
        setButtonStateDrawable()
        binding.showTags.setOnClickListener {
            val tag = binding.tagTextInput.text.toString()
            if (tag.isEmpty()) {
                log.d("Open TagsPopup", true, "ui")
                // The popup gets all known tags plus the entry's current list. Its choices come
                // back through onTagAdded and onTagRemoved.
                tagsPopup = TagsPopup(requireActivity(), model.tags, model.entry.tags, this)
                val location = IntArray(2)
                binding.addTagBlock.getLocationOnScreen(location)
                val x = location[0]
                val y = location[1]
                // Placed 5 dp below the bottom edge of addTagBlock, using its on-screen
                // coordinates.
                tagsPopup?.show(binding.addTagBlock,
                    x,
                    y + binding.addTagBlock.height + convertDpToPixel(5))
                // The analytics event is sent once per MainActivity instance; the flag lives on
                // the activity, not on this fragment.
                val activity = requireActivity() as MainActivity
                if (!activity.tagPopupEventSent) {
                    activity.tagPopupEventSent = true
                    Application.logEvent("diary_tags_popup")
                }
            } else if (validateTag(tag)) {
                log.d("Tag was added by button", true, "ui")
                addTag(tag)
                model.entryChanged = true
                binding.tagTextInput.text = null
            }
        }
        binding.tagTextInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                setButtonStateDrawable()
            }
        })
        binding.tagTextInput.setOnClickListener {
            delayedScroll()
        }
        binding.tagTextInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) delayedScroll()
        }
        // Picking an autocomplete suggestion goes through the same validate, chip and clear
        // sequence as typing.
        binding.tagTextInput.setOnItemClickListener { _, _, position, _ ->
            val text = adapter?.getItem(position)
            if (text != null) {
                if (validateTag(text)) {
                    addTag(text)
                    model.entryChanged = true
                    binding.tagTextInput.text = null
                }
            }
        }
        // Rebuilds a chip for every stored tag in list order, which keeps chips aligned with
        // model.entry.tags as deleteLeftTag expects.
        for (tag in model.entry.tags) {
            addTag(tag)
        }
        // Backspace on an empty input removes the last tag. The listener returns false so the key
        // still reaches the EditText. Focus is requested again in a posted runnable, after the
        // chip removal has been handled.
        binding.tagTextInput.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                if (binding.tagTextInput.text.length == 0) {
                    log.d("Tag was removed by keyboard", true, "ui")
                    deleteLeftTag()
                    model.entryChanged = true
                    hanlder.post {
                        binding.tagTextInput.requestFocus()
                    }
                }
            }
            false
        }
        // The Done action adds the typed tag and returns true even when validation fails, so the
        // keyboard's default Done handling does not run.
        binding.tagTextInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val tag = binding.tagTextInput.text.toString()
                if (validateTag(tag)) {
                    log.d("Tag was added by keyboard", true, "ui")
                    addTag(tag)
                    model.entryChanged = true
                    binding.tagTextInput.text = null
                }
                return@setOnEditorActionListener true
            }
            false
        }
    }

    /**
     * Decodes bounds only, without pixel data. A file counts as an image when both reported
     * dimensions are positive; unreadable or non-image data leaves them unset, so such a file
     * returns false and attachFiles treats it as video.
     */
    private fun isImage(filename: String): Boolean {
        // check if image or video
        var isImage = true
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filename, options)
            isImage = options.outWidth > 0 && options.outHeight > 0
        } catch (e: Exception) {
            e.printStackTrace()
            isImage = false
        }
        return isImage
    }

    /**
     * Shows the map block, then checks Play Services. On failure an error overlay replaces the
     * map, tapping it opens the resolution dialog or a toast, and getMapAsync is never called, so
     * map stays null. On success the child SupportMapFragment is asked for the map, and onMapReady
     * continues the setup.
     */
    private fun mapInit() {
        binding.mapBlock.visibility = VISIBLE
        val googleApi = GoogleApiAvailability.getInstance()
        val status = googleApi.isGooglePlayServicesAvailable(Application.instance)
        if (status != ConnectionResult.SUCCESS) {
            binding.includeMapError.mapError.visibility = VISIBLE
            binding.includeMapError.mapError.setOnClickListener {
                if (googleApi.isUserResolvableError(status)) {
                    googleApi.getErrorDialog(requireActivity(), status, 1)?.show()
                } else {
                    Toasty.error(requireActivity(), getString(R.string.wtf_error)).show()
                }
            }
            log.e("Can't init map. Code: ${googleApi.getErrorString(status)} ",
                true)
            return
        }
        binding.includeMapError.mapError.visibility = GONE
        val supportMapFragment =
            childFragmentManager.findFragmentById(R.id.mapFragmentEdit) as SupportMapFragment?
        supportMapFragment?.getMapAsync(this)
    }

    /**
     * Autosave used after new attachments, voice notes and deletions, and from onStop. It skips
     * when nothing changed. Otherwise it copies the editor into model.entry.text, as HTML when
     * formatting is on or plain text otherwise, and saves with the flag true; the save menu item
     * calls saveCurrentEntry without it.
     */
    private fun saveDraft() {
        if (!model.entryChanged) {
            log.e("Empty entry, skip autosave", true)
            return
        }
        model.entry.text = if (Settings.useFormatting) {
            binding.editor.toFormattedHtml()
        } else {
            binding.editor.text.toString()
        }
        model.saveCurrentEntry(true)
    }

    /**
     * Paragraph is checked first as the default, and any heading format present in the styles then
     * checks its own item instead.
     */
    private fun selectHeadingMenuItem(textFormats: ArrayList<ITextFormat>) {
        headingMenu.menu.findItem(R.id.paragraph)?.isChecked = true
        for (textFormat in textFormats) {
            when (textFormat) {
                AztecTextFormat.FORMAT_HEADING_1 -> {
                    headingMenu.menu.findItem(R.id.heading_1).isChecked = true
                }
                AztecTextFormat.FORMAT_HEADING_2 -> {
                    headingMenu.menu.findItem(R.id.heading_2).isChecked = true
                }
                AztecTextFormat.FORMAT_HEADING_3 -> {
                    headingMenu.menu.findItem(R.id.heading_3).isChecked = true
                }
                AztecTextFormat.FORMAT_HEADING_4 -> {
                    headingMenu.menu.findItem(R.id.heading_4).isChecked = true
                }
                AztecTextFormat.FORMAT_HEADING_5 -> {
                    headingMenu.menu.findItem(R.id.heading_5).isChecked = true
                }
                AztecTextFormat.FORMAT_HEADING_6 -> {
                    headingMenu.menu.findItem(R.id.heading_6).isChecked = true
                }
            }
        }
    }

    /**
     * Shows the menu icon while the tag input is empty and the done icon once it has text,
     * matching the two behaviours of showTags.
     */
    private fun setButtonStateDrawable() {
        binding.showTags.setImageResource(
            if (binding.tagTextInput.text == null || binding.tagTextInput.text.isEmpty()) R.drawable.ic_menu
            else R.drawable.ic_done
        )
    }

    /**
     * Swaps the editor and toolbar for the no-entry placeholder; onViewCreated uses the false
     * branch when the entry cannot be loaded.
     */
    private fun setContentVisible(isVisible: Boolean) {
        if (isVisible) {
            binding.scrollView.visibility = VISIBLE
            binding.formatToolbar.visibility = VISIBLE
            binding.includeNoEntry.noEntry.visibility = GONE
        } else {
            binding.scrollView.visibility = GONE
            binding.formatToolbar.visibility = GONE
            binding.includeNoEntry.noEntry.visibility = VISIBLE
        }
    }

    /**
     * A null imgId gives the theme surface color; otherwise the bitmap is tiled in both
     * directions. With noAnimation the drawable is set directly and oldBackground is left
     * untouched. That is why the first animated change after onViewCreated fades from the surface
     * color rather than from the loaded background.
     */
    private fun setEntryBackground(imgId: Int?, noAnimation: Boolean = false) {
        val bg = if (imgId == null) {
            ColorDrawable(requireActivity().getColorFromAttr(R.attr.colorSurface))
        } else {
            BitmapDrawable(resources, BitmapFactory.decodeResource(resources, imgId))
                .also {
                    it.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT)
                }
        }
        if (noAnimation) {
            binding.backgroundImage.background = bg
            return
        }
        if (oldBackground == null)
            oldBackground = ColorDrawable(requireActivity().getColorFromAttr(R.attr.colorSurface))
        val transitions = arrayOf(oldBackground, bg)
        val transitionDrawable = TransitionDrawable(transitions)
        binding.backgroundImage.background = transitionDrawable
        transitionDrawable.setCrossFadeEnabled(true)
        // 200 ms cross-fade from the previous drawable to the new one; bg then becomes the start
        // layer for the next change.
        transitionDrawable.startTransition(200)
        oldBackground = bg
    }

    /**
     * Requests only the slots left out of 10. With 7 attached, attCount is 3 and the multi-picker
     * is capped at 3. With 9 attached, attCount is 1 and the single picker is used, since
     * PickMultipleVisualMedia only accepts a maximum above 1. The result returns through
     * onActivityResult under mediaPickerCode.
     */
    private fun startImagePicker() {
        val attCount = 10 - model.mediaFiles.size
        if (attCount <= 0) {
            log.w("Can't attach image. Picture limit reached!", true, "ui")
            Toasty.warning(requireActivity(), getString(R.string.attach_limit_msg)).show()
            return
        }
        (activity as MainActivity?)?.setIgnoreLock(true)
        val intent = if (attCount == 1) {
            val req = PickVisualMediaRequest(ImageAndVideo)
            ActivityResultContracts.PickVisualMedia().createIntent(requireActivity(), req)
        } else {
            ActivityResultContracts.PickMultipleVisualMedia(attCount).createIntent(
                requireActivity(),
                PickVisualMediaRequest(ImageAndVideo)
            )
        }
        startActivityForResult(intent, mediaPickerCode)
    }

    /**
     * Clears the map and redraws a marker for every entry location, storing its DiaryLocation in
     * tag so onInfoWindowClick can remove the right one. With several locations and moveCamera
     * set, the camera fits their bounds with 35 dp padding. With exactly one, the camera takes
     * that location's stored bearing, zoom, tilt and map mode. With none, nothing is drawn.
     */
    private fun updateMarkers(moveCamera: Boolean) {
        if (map == null) {
            log.e("Can't update markers, map is null", true)
            return
        }
        map?.clear()
        if (model.entry.locations.size > 1) {
            // more then one location
            val builder = LatLngBounds.Builder()

            model.entry.locations.forEachIndexed { i, location ->
                val geo = LatLng(location.latitude, location.longitude)
                builder.include(geo)
                map?.addMarker(
                    MarkerOptions()
                        .position(geo)
                        .title(getString(R.string.click_to_remove))
                        .snippet(location.name)
                        .flat(true)
                )
                    ?.apply {
                        tag = location
                    }
            }

            if (moveCamera) {
                val bounds = builder.build()
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds,
                        convertDpToPixel(35)))
                // Storing the fitted camera lets the next onMapReady restore this view instead of
                // fitting again.
                model.cameraPosition = map?.cameraPosition
            }
        } else {
            model.entry.locations.firstOrNull()?.let { location ->
                val geo = LatLng(location.latitude, location.longitude)
                val camPos = CameraPosition.builder()
                    .bearing(location.bearing.toFloat())
                    .zoom(location.zoom.toFloat())
                    .tilt(location.tilt.toFloat())
                    .target(geo)
                    .build()
                if (moveCamera) {
                    // Move the camera instantly
                    map?.moveCamera(CameraUpdateFactory.newCameraPosition(camPos))
                    model.cameraPosition = camPos
                    model.mapMode = location.mapMode
                    // codes.first is the map type passed to setMapType; the map-mode popup uses
                    // codes.second as a menu item id.
                    map?.setMapType(model.mapMode.codes.first)
                }
                // Add a marker
                map?.addMarker(
                    MarkerOptions()
                        .position(geo)
                        .title(getString(R.string.click_to_remove))
                        .snippet(location.name)
                        .flat(true)
                )
                    ?.apply {
                        this.tag = location
                    }
            }
        }
    }

    /**
     * Has a side effect: a valid new tag is appended to model.entry.tags before true is returned,
     * so callers only create the chip. It rejects empty text, text made only of underscores, and
     * any character outside underscore, letters, digits and the listed code-point range. "my_day"
     * passes, "my day" fails on the space, and "___" fails. A duplicate returns false, with a
     * toast unless showMessage is false.
     */
    private fun validateTag(tag: String, showMessage: Boolean = true): Boolean {
        if (tag.isEmpty()) return false
        val regexSpaceOnly = Regex("""[_]+""")
        val regexTag = Regex("""[_\p{L}\p{N}[\u0E00-\u0E7F]]+""")
        if (regexSpaceOnly.matches(tag) || !regexTag.matches(tag)) {
            if (showMessage) {
                Toasty.info(requireActivity(), getString(R.string.tag_invalid)).show()
            }
            return false
        } else {
            if (model.entry.tags.indexOf(tag) == -1) {
                // New tag added
                model.entry.tags.add(tag)
                return true
            } else {
                if (showMessage) {
                    Toasty.info(requireActivity(), getString(R.string.tagExists))
                        .show()
                }
                return false
            }
        }
    }

    /**
     * Lets the model discard the edit first, then leaves the screen.
     */
    fun cancelAndExit() {
        model.cancelEditing()
        parentFragmentManager.popBackStack()
    }

    /**
     * Guarded so the method can be called before the view exists.
     */
    fun clearFocus() {
        if (this::binding.isInitialized) {
            binding.editor.clearFocus()
            binding.tagTextInput.clearFocus()
        }
    }

    /**
     * PrepareFilesListener callback for copies done by the progress dialog; the paths go through
     * the same attachFiles path as small copies.
     */
    override fun filesCopied(files: List<String>, errorFlag: Boolean) {
        attachFiles(files, errorFlag)
    }

    /**
     * Guarded like clearFocus; it does nothing before onCreateView has run.
     */
    fun focusOnEditText() {
        if (this::binding.isInitialized) {
            showKeyboard(binding.editor)
        }
    }

    fun getTextColorPicker(): ColorPickerWindow? {
        return textColorPicker
    }

    /**
     * Trims the batch to the 10-attachment limit by dropping Uris from the end: with 8 attached
     * and 4 picked, overflow is 2 and the last two are dropped. Each remaining Uri is queried for
     * size and display name. Entries reporting size 0 or less count as failures, and Uris whose
     * query gives no row are skipped without a count.
     */
    fun handleMediaFiles(input: List<Uri>) {
        val mediaFiles = input.toMutableList()
        var overflow = model.mediaFiles.size + mediaFiles.size - 10
        if (overflow > 0) {
            Toasty.warning(requireActivity(), R.string.attach_limit_msg).show()
            log.w("Too many attached media files! ($overflow)", true)
            while (overflow-- > 0) {
                val file = mediaFiles.removeAt(mediaFiles.size - 1)
                log.w("File $file will not be attached", true)
            }
        }
        var errorCounter = 0
        val files = mutableListOf<MediaInfo>()
        var fullSize = 0L
        for (uri in mediaFiles) {
            val cursor = requireContext().contentResolver.query(uri, null, null, null, null)
            if (cursor != null && cursor.moveToNext()) {
                val size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                val fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                cursor.close()
                if (size > 0) {
                    files.add(MediaInfo(uri, fileName, size, AttachmentType.FILE))
                    fullSize += size
                } else {
                    errorCounter++
                }
            }
        }
        if (errorCounter > 0) {
            Toasty.error(requireActivity(),
                resources.getQuantityString(R.plurals.failed_to_add_files,
                    errorCounter,
                    errorCounter),
                Toasty.LENGTH_LONG).show()
        }
        // Batches above the threshold go to PrepareFilesDialog with precomputed destinations.
        // Smaller batches are copied synchronously here, each failure setting ioFlag while the
        // successful paths are still attached.
        if (files.size > 0) {
            model.entryChanged = true
            // More than 50 MB are copied with a progress dialog
            val userDialog = fullSize > 52428800L
            log.d("User selects media files. Size: ${readableFileSize(fullSize)} userDialog=$userDialog",
                true,
                "ui")
            if (userDialog) {
                // The folder is created here because the destination names are built before any
                // copy starts.
                val outFile = File(Application.instance.filesDir, APP_DIR_MEDIA)
                if (!outFile.exists()) {
                    outFile.mkdir()
                }
                val newNames = mutableListOf<String>()
                for (i in files.indices) {
                    // Passes the file's index as an extra string to getDateFileName, so each file
                    // in the batch gets its own destination name.
                    val dstFile = getDateFileName(outFile, files[i].fileName, "${i}_")
                    newNames.add(dstFile.absolutePath)
                }
                // files_in and files_out are parallel arrays: item i of files is meant for
                // newNames[i]. files_size carries the byte total shown by the dialog.
                val bundle = Bundle()
                bundle.putString("caller", EntryEditFragment::class.simpleName)
                bundle.putLong("files_size", fullSize)
                bundle.putParcelableArrayList("files_in", ArrayList(files))
                bundle.putStringArray("files_out", newNames.toTypedArray())
                val dialog = PrepareFilesDialog()
                dialog.arguments = bundle
                dialog.show(parentFragmentManager, "PrepareFilesDialog")
            } else {
                val scopedFiles = mutableListOf<String>()
                var ioFlag = false
                // The loop runs inside log.measure so the total copy time is logged; each failure
                // is logged and flagged without stopping the remaining copies.
                log.measure("File copy time", true, "ui") {
                    for (info in files) {
                        try {
                            scopedFiles.add(copyFile(info.uri, info.fileName))
                        } catch (t: Exception) {
                            log.e("Can't attach file $info", t, true)
                            ioFlag = true
                        }
                    }
                }
                attachFiles(scopedFiles, ioFlag)
            }
        }
    }

    /**
     * Only handles mediaPickerCode with RESULT_OK. A single pick arrives in intent.data; otherwise
     * every clipData item is collected and passed on together. A null intent, or neither data nor
     * clipData, does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == mediaPickerCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    if (intent.data != null) {
                        handleMediaFiles(listOf(intent.data!!))
                    } else {
                        // Multiple files selected
                        val list = mutableListOf<Uri>()
                        intent.clipData?.let {
                            for (i in 0 until it.itemCount) {
                                list.add(it.getItemAt(i).uri)
                            }
                            handleMediaFiles(list)
                        }
                    }
                }
            }
        }
    }

    /**
     * Every button except text color, debug and font marks the entry changed up front. The color
     * button waits until a color is chosen, and the font button waits for onFontChanged.
     */
    override fun onClick(button: View) {
        val buttonId = button.id
        log.d("Text format button is clicked (${resources.getResourceEntryName(buttonId)})",
            true,
            "ui")
        if (buttonId != R.id.textColor && buttonId != R.id.debug && buttonId != R.id.formatFont) {
            model.entryChanged = true
        }
        when (buttonId) {
            R.id.formatAlignCenter -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_ALIGN_CENTER)
            R.id.formatAlignLeft -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_ALIGN_LEFT)
            R.id.formatAlignRight -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_ALIGN_RIGHT)
            R.id.formatBold -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_BOLD)
            // Preview arguments fall back to the global Settings font size and font id when the
            // entry stores -1.
            R.id.formatFont -> FontDialog().apply {
                arguments = Bundle().apply {
                    putBoolean("preview", true)
                    putInt("fontSize",
                        if (model.entry.fontSize == -1) Settings.fontSize
                        else model.entry.fontSize)
                    putInt("fontId",
                        if (model.entry.fontId == -1) Settings.fontId
                        else model.entry.fontId)
                }
            }.also {
                it.show(parentFragmentManager, FontDialog::class.simpleName)
            }
            R.id.formatHeading -> {
                headingMenu.show()
            }
            R.id.formatItalic -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_ITALIC)
            R.id.formatLink -> binding.editor.showLinkDialog()
            R.id.formatStrike -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_STRIKETHROUGH)
            R.id.formatUnderline -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_UNDERLINE)
            // Needs a non-empty selection. With selection 5 to 12, a picker opens under the
            // button; once a color is applied the picker is dismissed, the field is cleared and
            // the entry is marked changed.
            R.id.textColor -> {
                if (binding.editor.selectionEnd > binding.editor.selectionStart) {
                    textColorPicker = ColorPickerWindow(binding.textColor,
                        onColorSelected = { color ->
                            log.d("New text color is selected", true, "ui")
                            binding.editor.setSelectedTextColor(color)
                            textColorPicker?.dismiss()
                            textColorPicker = null
                            model.entryChanged = true
                        })
                } else {
                    Toasty.info(requireActivity(), getString(R.string.select_text)).show()
                }
            }
            // Saves a draft and then finishes the whole activity.
            R.id.debug -> {
                saveDraft()
                requireActivity().finish()
            }
        }
        // These three buttons are left out of the CheckableView cast and the checked state. A
        // character style shows whether the selection has it after the toggle.
        if (buttonId != R.id.formatHeading && buttonId != R.id.textColor && buttonId != R.id.formatFont) {
            (button as CheckableView).setChecked(buttonId !in listOf(R.id.formatBold, R.id.formatItalic, R.id.formatStrike, R.id.formatUnderline)
                    || binding.editor.getAppliedStyles(binding.editor.selectionStart, binding.editor.selectionEnd).any { editorPanelButtons[it.name] === button })
        }
    }

    /**
     * Leaves the menu empty when the entry was not loaded, so neither date nor save can be used on
     * a missing entry.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        if (!model.notLoadedFlag) {
            inflater.inflate(R.menu.entry_edit_frg_menu, menu)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // binding is lateinit and set only here; methods that can run without a view check
        // isInitialized first.
        binding = FrgEntryEditBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Stores epoch milliseconds straight into the entry and marks it changed.
     */
    fun onDateSelected(date: Long) {
        log.d("New date selected: ${Date(date)}", true, "ui")
        model.entry.date = date
        model.entryChanged = true
    }

    /**
     * The voice-notes and background adapters live in the model and survive the view. Setting them
     * to null detaches them from the destroyed RecyclerViews, so the next view can attach them
     * again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding.voiceNotes.adapter = null
        binding.backgroundsRecyclerView.adapter = null
    }

    /**
     * Applies the font to the editor at once and stores it on the entry, replacing the -1 values
     * that mean "use the global Settings".
     */
    fun onFontChanged(fontSize: Int, fontId: Int) {
        binding.editor.setFont(FontProvider.getFontById(fontId).typeface)
        binding.editor.setTextSize(fontSize)
        model.entry.fontSize = fontSize
        model.entry.fontId = fontId
        model.entryChanged = true
    }

    /**
     * Removes the DiaryLocation stored in the marker's tag by equality. When the last one goes,
     * the camera and map mode are reset and the block is hidden, so the next location starts from
     * defaults.
     */
    override fun onInfoWindowClick(marker: Marker) {
        log.d("Remove marker from map", true, "ui")
        model.entryChanged = true
        model.entry.locations.remove(marker.tag)
        marker.remove()
        if (model.entry.locations.isEmpty()) {
            log.d("No more markers, hide the map.", true, "ui")
            model.cameraPosition = null
            model.mapMode = MapMode.MAP_DEFAULT
            binding.mapBlock.visibility = View.GONE
        }
    }

    /**
     * If the map was never initialised, mapInit loads it and onMapReady draws the markers.
     * Otherwise the block is shown again if it was hidden, and markers are redrawn with the camera
     * refitted to include the new point.
     */
    fun onLocationSelected(location: DiaryLocation) {
        model.entryChanged = true
        model.entry.locations.add(location)
        if (map == null) {
            mapInit()
        } else {
            if (binding.mapBlock.visibility != VISIBLE) {
                binding.mapBlock.visibility = VISIBLE
            }
            updateMarkers(true)
        }
        Application.logEvent("diary_location", null)
    }

    /**
     * Every camera move is written to the model and marks the entry changed, so user panning is
     * kept across recreation. A stored camera position wins over fitting: updateMarkers moves the
     * camera only when none is stored.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.setOnMarkerClickListener(this)
        googleMap.setOnInfoWindowClickListener(this)
        googleMap.uiSettings.apply {
            isCompassEnabled = true
            isMapToolbarEnabled = false
            isScrollGesturesEnabled = true
            isZoomGesturesEnabled = true
        }
        googleMap.setOnMapClickListener {
            hideKeyboard()
        }
        (childFragmentManager.findFragmentById(R.id.mapFragmentEdit) as? FocusMapFragment)
            ?.listener = (object : FocusMapFragment.OnTouchListener {
                override fun onTouch() {
                    if (this@EntryEditFragment::binding.isInitialized) {
                        binding.scrollView.requestDisallowInterceptTouchEvent(true)
                    }
                }
            })
        googleMap.setOnCameraMoveListener {
            model.entryChanged = true
            model.cameraPosition = googleMap.cameraPosition
        }
        googleMap.setMapType(model.mapMode.codes.first)
        val cameraPosition = model.cameraPosition
        var forceCameraMove = true
        if (cameraPosition != null) {
            // Move the camera instantly to the saved position
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            forceCameraMove = false
        }
        updateMarkers(forceCameraMove)
    }

    /**
     * Returning true consumes the click, so the map's default marker handling does not run and
     * only the info window, whose click removes the location, appears.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        log.d("The user clicked on the marker", true, "ui")
        marker.showInfoWindow()
        return true
    }

    /**
     * Toggles the item's checked state before the binding check, so the menu reflects the tap even
     * without a view. Unknown ids return false.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        item.isChecked = !item.isChecked
        if (!this::binding.isInitialized) return true
        when (item.itemId) {
            R.id.paragraph -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_PARAGRAPH)
            R.id.heading_1 -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_HEADING_1)
            R.id.heading_2 -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_HEADING_2)
            R.id.heading_3 -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_HEADING_3)
            R.id.heading_4 -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_HEADING_4)
            R.id.heading_5 -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_HEADING_5)
            R.id.heading_6 -> binding.editor.toggleFormatting(AztecTextFormat.FORMAT_HEADING_6)
            else -> return false
        }
        return true

    }

    /**
     * Date opens DateTimePicker with the current date. Save refuses blank text with an error on
     * the editor, silently commits a half-typed tag, writes the editor text into the entry,
     * chooses how to leave the screen, and only then saves. popBackStack is queued by the fragment
     * manager, so saveCurrentEntry still runs here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_date -> {
                log.d("Menu item \"Set date\" is clicked", true, "ui")
                val picker = DateTimePicker()
                val bundle = Bundle()
                bundle.putLong("date", model.entry.date)
                picker.arguments = bundle
                picker.show(parentFragmentManager, "DateTimePicker")
                return true
            }
            R.id.menu_save -> {
                if(saveClicked) {
                    return true
                }
                log.d("Menu item \"Save entry\" is clicked", true, "ui")
                binding.editor.error = null
                if (binding.editor.text.trim().isEmpty()) {
                    binding.editor.error = getString(R.string.no_text_message)
                    return true
                }
                val possibleTag = binding.tagTextInput.text.toString()
                if (validateTag(possibleTag, false)) {
                    log.d("Tag was automatically before save", true, "ui")
                    addTag(possibleTag)
                    binding.tagTextInput.text = null
                }
                model.entry.text = if (Settings.useFormatting) {
                    binding.editor.toFormattedHtml()
                } else {
                    binding.editor.text.toString()
                }
                val activity = requireActivity() as MainActivity
                // New entries with an ad ready and skipAd off do not pop here; they show the ad
                // notice dialog or the ad instead.
                if (skipAd || model.entry.id != null || !activity.isAdReady()) {
                    parentFragmentManager.popBackStack()
                } else {
                    if (Settings.adNotificationNeeded) {
                        val dialog = AdNotificationDialog()
                        dialog.show(parentFragmentManager, AdNotificationDialog::class.simpleName)
                    } else {
                        activity.showAd(false)
                    }

                }
                model.saveCurrentEntry()
                saveClicked = true
                return true
            }
        }
        return false
    }

    /**
     * Only RECORD_AUDIO is requested, so exactly one granted result is expected. Denial, or an
     * empty result from an interrupted request, shows NoPermissionsDialog with the microphone
     * message.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String?>,
                                            grantResults: IntArray) {
        if (requestCode == VOICE_PERMISSIONS_REQUEST) {
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hideKeyboard()
                VoiceRecordDialog().show(parentFragmentManager, "VoiceRecordDialog")
            } else {
                val dialog = NoPermissionsDialog()
                val bundle = Bundle()
                bundle.putInt("message", R.string.mic_perminssion_needed)
                bundle.putInt("icon", R.drawable.ic_mic_off)
                dialog.arguments = bundle
                dialog.show(parentFragmentManager, NoPermissionsDialog::class.simpleName)
            }
        }
    }

    /**
     * Removes before posting so at most one keyboard runnable is pending. Nothing is posted until
     * the model holds a loaded entry.
     */
    override fun onResume() {
        super.onResume()
        hanlder.removeCallbacks(openKeyboardRunnable)
        if (model.isEntryInitialized()) {
            hanlder.postDelayed(openKeyboardRunnable, SHOW_KEYBOARD_DELAY)
        }
    }

    /**
     * Cancels pending keyboard and scroll runnables, clears focus and dismisses every popup the
     * fragment may hold. It then autosaves unless saveOnExit was turned off, which onViewCreated
     * does for a duplicate copy.
     */
    override fun onStop() {
        super.onStop()
        hanlder.removeCallbacks(openKeyboardRunnable)
        hanlder.removeCallbacks(scroller)
        binding.editor.clearFocus()
        binding.tagTextInput.clearFocus()
        textColorPicker?.dismiss()
        attachmentsMenu?.dismiss()
        attachVideoBalloon?.dismiss()
        tagsPopup?.dismiss()
        if (model.saveOnExit) {
            saveDraft()
        }
    }

    /**
     * The entry is marked changed even when the tag is rejected. validateTag runs silently and
     * appends new tags to the model itself.
     */
    override fun onTagAdded(tag: String) {
        log.d("Tag added from TagsPopup", true, "ui")
        model.entryChanged = true
        if (validateTag(tag, false)) {
            addTag(tag)
        }
    }

    /**
     * Removes the tag from the model and every chip whose text equals it.
     */
    override fun onTagRemoved(tag: String) {
        log.d("Tag removed by TagsPopup", true, "ui")
        model.entryChanged = true
        model.entry.tags.remove(tag)
        for (view in binding.tags.children) {
            if (view is Chip) {
                if (view.text == tag) {
                    binding.tags.removeView(view)
                }
            }
        }
    }

    /**
     * Order matters here. The duplicate check runs first, then the entry is loaded, and only then
     * is UI built from model.entry. headingMenu must exist before initEditor.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // If this fragment is on top of the back stack twice in a row,
        // disable the input fields and close this copy.
        val stackSize = parentFragmentManager.backStackEntryCount
        if (stackSize >= 2) {
            val currentFragmentName =
                parentFragmentManager.getBackStackEntryAt(stackSize - 1).name
            val previousFragmentName =
                parentFragmentManager.getBackStackEntryAt(stackSize - 2).name
            if (previousFragmentName == javaClass.simpleName && currentFragmentName == javaClass.simpleName) {
                // notLoadedFlag empties the options menu and sets the edit title, while saveOnExit
                // = false stops onStop from autosaving through this copy.
                model.notLoadedFlag = true
                model.saveOnExit = false
                binding.editor.isEnabled = false
                binding.wtf.visibility = VISIBLE
                parentFragmentManager.popBackStack()
                log.e("Multiple EntryEditFragment detected!", true, "ui")
                return
            }
        }

        // Bundle.getLong gives 0 for a missing key, so -1 only appears when arguments is null. For
        // example, arguments without "id" load id 0, the same id a matching draft is rewritten to.
        var id = arguments?.getLong("id") ?: -1L
        skipAd = arguments?.getBoolean("skipAd", false) ?: false

        // The draft entry is opened as a new entry
        val draftId = model.draftId
        if (draftId != null && id == draftId) {
            id = 0L
            // Writing 0 back into the arguments makes a recreated fragment also open the draft as
            // a new entry.
            arguments?.putLong("id", 0)
        }
        model.loadDiaryEntry(id)

        if (model.notLoadedFlag) {
            log.e("The entry $id does not exist!", true)
            setContentVisible(false)
            return
        }

        // showDraftMessage resets skip_draft_msg to false, and the toast is limited to once per
        // model by draftMessageShown.
        if (arguments == null || !requireArguments().getBoolean("skip_draft_msg", false)) {
            showDraftMessage()
        }

        binding.debug.visibility = GONE

        if (Settings.showMood) {
            binding.mood.visibility = VISIBLE
        } else {
            binding.mood.visibility = GONE
        }

        // A fresh IconPopupMenu is built on every click. Its items close over the current model
        // state, and the old menu is dismissed first.
        binding.attach.setOnClickListener {
            attachmentsMenu?.dismiss()
            val iconMenuColors = IconMenuColors(
                requireActivity().getColor(R.color.iconMenuText),
                requireActivity().getColorFromAttr(R.attr.colorPrimary),
                requireActivity().getColor(R.color.iconMenuBackground),
                requireActivity().getColor(R.color.iconMenuRipple)
            )
            attachmentsMenu = IconPopupMenu(
                binding.attach,
                listOf(
                    IconMenuItem(R.string.take_photo, R.drawable.ic_camera, true) { isVideo ->
                        if (10 - model.mediaFiles.size <= 0) {
                            log.w("Can't take photo. Picture limit reached!", true, "ui")
                            Toasty.warning(requireActivity(), getString(R.string.attach_limit_msg)).show()
                            return@IconMenuItem
                        }
                        log.i("\"Take ${if (isVideo) "video" else "photo"}\" button is clicked", true, "ui")
                        (activity as MainActivity?)?.setIgnoreLock(true)
                        val outputUri = model.createMediaFileUri(isVideo)
                        // A null Uri stops before launching, so no camera app starts without an
                        // output target.
                        if (outputUri == null) {
                            log.e("Can't start camera, URI is null! (isVideo=$isVideo)", true)
                            Toasty.error(requireActivity(), R.string.wtf_error).show()
                            return@IconMenuItem
                        }
                        try {
                            if (isVideo) {
                                requireActivity().window.decorView.performHapticFeedback(
                                    HapticFeedbackConstants.LONG_PRESS)
                                // Setting the counter to its maximum stops further video tips once
                                // the user has taken a video.
                                Settings.tipsCounterVideo = tipsCounterVideoMaxCounter
                                takeVideo.launch(outputUri)
                            } else {
                                takePhoto.launch(outputUri)
                            }
                        } catch (e: Exception) {
                            Toasty.error(requireActivity(), getString(R.string.camera_error)).show()
                            log.e("Can't start camera!", e, true)
                        }
                    },
                    IconMenuItem(R.string.attach_media, R.drawable.ic_image_gallery) {
                        log.i("\"Attach image\" button is clicked", true, "ui")
                        startImagePicker()
                    },
                    IconMenuItem(R.string.attach_voice, R.drawable.ic_mic) {
                        log.i("\"Attach voice\" button is clicked", true, "ui")
                        // Without the microphone permission a request is made, and a grant opens
                        // the recorder from onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(requireActivity(),
                                Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO),
                                VOICE_PERMISSIONS_REQUEST)
                            (requireActivity() as MainActivity).setIgnoreLock(true)
                        } else {
                            hideKeyboard()
                            VoiceRecordDialog().show(parentFragmentManager, "VoiceRecordDialog")
                        }
                    },
                    IconMenuItem(R.string.attach_location, R.drawable.ic_location) {
                        log.i("\"Add location\" button is clicked", true, "ui")
                        hideKeyboard()
                        binding.editor.clearFocus()
                        val googleApi = GoogleApiAvailability.getInstance()
                        val status = googleApi.isGooglePlayServicesAvailable(Application.instance)
                        if (status == ConnectionResult.SUCCESS) {
                            // MapFragment is added on top of this one, not replacing it, and goes
                            // on the back stack, so this fragment and its state stay in place
                            // while a location is picked.
                            parentFragmentManager
                                .beginTransaction()
                                .setCustomAnimations(R.anim.fade_in,
                                    R.anim.fade_out,
                                    R.anim.fade_in,
                                    R.anim.fade_out)
                                .add(R.id.container, MapFragment(), "MapFragment")
                                .addToBackStack("MapFragment")
                                .commit()
                        } else {
                            if (googleApi.isUserResolvableError(status)) {
                                googleApi.getErrorDialog(requireActivity(), status, 1)?.show()
                            } else {
                                Toasty.error(requireActivity(), getString(R.string.wtf_error)).show()
                            }
                            log.e("Can't add location. Code: ${googleApi.getErrorString(status)} ",
                                true)
                        }
                    },
                ),
                iconMenuColors
            )
            // The menu is shown 8 dp above the attach button.
            attachmentsMenu!!.showAbove(convertDpToPixel(8))
            val activity = requireActivity() as MainActivity
            // The video tip shows at most once per activity, and only while the persistent counter
            // is below 2. Each showing adds 1, so two showings across sessions end it.
            if (!activity.takeVideoTipsShown && Settings.tipsCounterVideo < tipsCounterVideoMaxCounter) {
                attachmentsMenu?.binding?.root?.viewTreeObserver?.addOnPreDrawListener(
                    attachmentsMenuPreDrawListener
                )
                Settings.tipsCounterVideo++
                activity.takeVideoTipsShown = true
            }
        }

        // Must come before initEditor, whose forced selection pass calls selectHeadingMenuItem.
        headingMenu = PopupMenu(requireActivity(), binding.formatHeading)
        headingMenu.inflate(R.menu.entry_edit_frg_heading)
        headingMenu.setOnMenuItemClickListener(this)

        initEditor()

        initTags()

        // The adapter lives in the model; the first view creates it in edit mode and later views
        // only refresh its data. deleteListener is assigned again each time so it points at this
        // fragment instance's listener.
        if (model.voiceNotesAdapter == null) {
            model.voiceNotesAdapter = VoiceNotesAdapter(model.voiceNotes).also {
                it.editMode = true
            }
        } else {
            model.voiceNotesAdapter!!.setData(model.voiceNotes)
        }
        model.voiceNotesAdapter?.deleteListener = voiceDeleteListener
        binding.voiceNotes.adapter = model.voiceNotesAdapter
        binding.voiceNotes.visibility = if (model.voiceNotes.isEmpty()) GONE else VISIBLE

        // The view is freshly inflated and the placeholder is empty, so the strip can be filled
        // without clearing it first.
        if (model.mediaFiles.isEmpty()) {
            binding.imagesPlaceholder.visibility = GONE
        } else {
            binding.imagesPlaceholder.visibility = VISIBLE
        }
        fillImages(
            model.mediaFiles,
            layoutInflater,
            requireActivity(),
            binding.imagesPlaceholder,
            true,
            photoDeleteListener,
            photoClickListener
        )

        binding.editor.setFocusOnVisible(false)

        // Observed with viewLifecycleOwner, so the observer goes away with the view while the
        // adapter field keeps one instance.
        model.tagsLive.observe(viewLifecycleOwner) {
            val list = mutableListOf<String>()
            it.forEach { tag -> list.add(tag.name) }
            if (adapter == null) {
                adapter = ArrayAdapter(requireActivity(),
                    android.R.layout.simple_dropdown_item_1line,
                    list)
                binding.tagTextInput.setAdapter(adapter)
            } else {
                adapter!!.clear()
                adapter!!.addAll(list)
            }
        }

        registerForContextMenu(binding.mood)

        // A new popup is built on each click. Item ids are the indexes into R.array.moods, and the
        // current mood gets a check mark appended: with mood 2, the third title ends in "  ✔".
        // Picking an item stores its index as the mood.
        binding.mood.setOnClickListener { v ->
            val menu = PopupMenu(requireActivity(), v)
            menu.setOnMenuItemClickListener { item ->
                log.d("Mood changed to ${item.title}", true, "ui")
                model.entry.mood = item.itemId
                model.entryChanged = true
                true
            }
            menu.menu.clear()
            resources.getStringArray(R.array.moods).forEachIndexed { i, title ->
                val item = menu.menu.add(0, i, i, title)
                if (model.entry.mood == i) {
                    item.title = item.title.toString() + "  \u2714"
                }
            }
            menu.show()
        }

        // Horizontal strip of backgrounds, scrolled to the selected index or to position 0 when
        // none is selected.
        binding.backgroundsRecyclerView.layoutManager = LinearLayoutManager(requireActivity()).also {
            it.orientation = LinearLayoutManager.HORIZONTAL
        }
        binding.backgroundsRecyclerView.adapter = model.backgroundAdapter
        binding.backgroundsRecyclerView.scrollToPosition(model.backgroundAdapter.selectedIndex ?: 0)

        // Restores the open state after recreation by placing the selector at translationY 0
        // without animation.
        if (model.isBackgroundSelectorVisible) {
            binding.backgrSelector.translationY = 0f
        }
        // Opening slides the selector to translationY 0 over 200 ms; closing below slides it down
        // by background_selector_height, with an anticipate curve.
        binding.background.setOnClickListener {
            binding.backgrSelector
                .animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .translationY(0f)
                .setDuration(200)
                .start()
            model.isBackgroundSelectorVisible = true
        }
        binding.closeBtn.setOnClickListener {
            binding.backgrSelector
                .animate()
                .setInterpolator(AnticipateInterpolator())
                .translationY(resources.getDimension(R.dimen.background_selector_height))
                .setDuration(200)
                .start()
            model.isBackgroundSelectorVisible = false
        }
        // A null background clears the entry's background id and fades to the plain surface color.
        model.backgroundAdapter.listener = { backgroundImage ->
            log.d("Background changed to ${backgroundImage?.id}", true, "ui")
            model.entryChanged = true
            model.entry.background = backgroundImage?.id
            setEntryBackground(backgroundImage?.img)
        }
        // Initial background without animation, so the view opens already showing it.
        setEntryBackground(BackgroundAdapter.getBackgroundById(model.entry.background), true)

        // -1 in the entry means the global Settings font and size apply.
        val fontId = if (model.entry.fontId == -1) Settings.fontId else model.entry.fontId
        binding.editor.setFont(FontProvider.getFontById(fontId).typeface)
        binding.editor.setTextSize(if (model.entry.fontSize == -1) Settings.fontSize else model.entry.fontSize)

        // The map is only initialised when the entry already has locations; otherwise it waits for
        // onLocationSelected.
        if (model.entry.locations.isNotEmpty()) {
            mapInit()
        } else {
            binding.mapBlock.visibility = GONE
        }

        // Clears every location along with the stored camera and map mode, so the next location
        // added starts from defaults.
        binding.removeLocation.setOnClickListener {
            log.d("\"Remove all locations\" is clicked", true, "ui")
            model.entryChanged = true
            binding.mapBlock.visibility = View.GONE
            model.entry.locations.clear()
            model.cameraPosition = null
            model.mapMode = MapMode.MAP_DEFAULT
            map?.clear()
        }

        // The checked item comes from codes.second of the current mode; the choice is applied to
        // the live map through codes.first, if the map exists.
        binding.mapMode.setOnClickListener {
            val popup = PopupMenu(requireActivity(), binding.mapMode)
            popup.inflate(R.menu.map_frg_menu)
            popup.menu.findItem(model.mapMode.codes.second).isChecked = true
            popup.setOnMenuItemClickListener {
                it.isChecked = true
                when (it.itemId) {
                    R.id.map_default -> model.mapMode = MapMode.MAP_DEFAULT
                    R.id.map_hybrid -> model.mapMode = MapMode.MAP_HYBRID
                    R.id.map_terrin -> model.mapMode = MapMode.MAP_TERRAIN
                }
                map?.setMapType(model.mapMode.codes.first)
                log.d("MapMode changed to ${model.mapMode} (EntryEditFragment)", true, "ui")
                true
            }
            popup.show()
        }

        // With skipAd set the keyboard is not opened here; onResume can still post it.
        if (!skipAd) {
            hanlder.postDelayed(openKeyboardRunnable, SHOW_KEYBOARD_DELAY)
        }

        // Pads the container by system bar and keyboard insets, so the content ends above an open
        // keyboard. The top padding stays 0 for both views. The insets are returned unconsumed, so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.ime()
            )

            binding.container.setPadding(insets.left, 0, insets.right, insets.bottom)
            binding.toolbar.setPadding(insets.left, 0, insets.right, 0)

            windowInsets
        }
    }

    /**
     * Wraps a finished recording as a draft VOICE attachment carrying its peak data and duration,
     * refreshes the list, shows it and autosaves.
     */
    fun onVoiceRecordDone(path: File, peakData: IntArray, duration: Int) {
        model.voiceNotes.add(DiaryAttachment(null, 1L, path.absolutePath, 0, 0, AttachmentType.VOICE, false,
            peakData, duration, null).also {
            it.draft = true
        })
        model.voiceNotesAdapter?.setData(model.voiceNotes)
        model.voiceNotesAdapter?.notifyDataSetChanged()
        binding.voiceNotes.visibility = VISIBLE
        model.entryChanged = true
        Application.logEvent("diary_voice", null)
        saveDraft()
    }

    fun setTextColorPicker(textColorPicker: ColorPickerWindow?) {
        this.textColorPicker = textColorPicker
    }

    /**
     * Shows the "draft loaded" toast once per model, and only when the model reports a draft was
     * loaded.
     */
    fun showDraftMessage() {
        arguments?.putBoolean("skip_draft_msg", false)
        if (model.draftLoaded && !model.draftMessageShown) {
            model.draftMessageShown = true
            Toasty.custom(requireActivity(),
                getString(R.string.draft_loaded),
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_edit_note),
                requireActivity().getColor(R.color.infoColor),
                -1,
                Toasty.LENGTH_LONG,
                true,
                true).show()
        }
    }

    /**
     * Returns early without an activity or binding. The back arrow asks for confirmation only when
     * the entry changed. The title reads "edit" when the entry failed to load or has a non-zero
     * originalId, and "new" otherwise.
     */
    override fun updateTitles() {
        val activity = activity as MainActivity? ?: return
        if (!this::binding.isInitialized) return
        activity.setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener {
            if (model.entryChanged) {
                val dialog = ExitEditModeDialog()
                dialog.show(parentFragmentManager, ExitEditModeDialog::class.simpleName)
            } else {
                cancelAndExit()
            }
        }
        binding.toolbar.title =
            if (model.notLoadedFlag || model.entry.originalId != 0L) getString(R.string.editEntry)
            else getString(
                R.string.newEntry)
        binding.toolbar.subtitle = null
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Color-swatch popup built from dialog_color_picker. Every ImageView inside a LinearLayout row
     * becomes a swatch that reports its tint list's default color, and the noColor swatch reports
     * null. The window is 200 × 160 dp and focusable, and it is shown under the anchor during
     * construction, so creating one also displays it.
     */
    class ColorPickerWindow(view: View, onColorSelected: (color: Int?) -> Unit) {
        private val view = view
        private val window: PopupWindow

        fun dismiss() {
            window.dismiss()
        }

        init {
            val dialogView =
                LayoutInflater.from(view.context).inflate(R.layout.dialog_color_picker, null, false) as ViewGroup

            for (row in dialogView.children.iterator()) {
                if (row is LinearLayout) {
                    for (swatch in row.children.iterator()) {
                        if (swatch is ImageView) {
                            if (swatch.id == R.id.noColor) {
                                swatch.setOnClickListener { onColorSelected(null) }
                            } else {
                                swatch.setOnClickListener { onColorSelected(swatch.imageTintList!!.defaultColor) }
                            }
                        }
                    }
                }
            }

            window = PopupWindow(dialogView,
                convertDpToPixel(200),
                convertDpToPixel(160),
                true)
            window.elevation = 5f

            window.showAsDropDown(view)
        }
    }

    // Keeps the end of the edited text above the format bar
    private val scroller = Runnable {
        // Worked example: an editor 2000 px tall, a scroll view 1200 px tall and a block of 100 px
        // give scrollTo = 900. The view only scrolls down, and not at all when the editor fits.
        val scrollTo = binding.editor.height - (binding.scrollView.height -
                resources.getDimension(R.dimen.format_bar_scroll_block_height).toInt())
        if (binding.scrollView.scrollY < scrollTo && scrollTo > 0)
            binding.scrollView.smoothScrollTo(0, scrollTo)
    }
    /**
     * show_keyboard defaults to true and is cleared only after showKeyboard reports success, so a
     * failed attempt is retried on the next resume. A false value clears the editor's focus
     * instead.
     */
    private val openKeyboardRunnable = Runnable {
        val needKeyboard = arguments?.getBoolean("show_keyboard", true) ?: true
        if (this@EntryEditFragment::binding.isInitialized) {
            if (needKeyboard) {
                if (showKeyboard(binding.editor)) {
                    arguments?.putBoolean("show_keyboard", false)
                }
            } else {
                binding.editor.clearFocus()
            }
        }
    }
    /**
     * Request code matched in onRequestPermissionsResult for the microphone request.
     */
    private val VOICE_PERMISSIONS_REQUEST = 1001
    /**
     * Request code sent with the picker intent and matched in onActivityResult.
     */
    private val mediaPickerCode = 1001


    /**
     * Upper bound for Settings.tipsCounterVideo: the tip shows while the counter is below it, and
     * launching a video sets the counter to it.
     */
    private val tipsCounterVideoMaxCounter = 2

    /**
     * Thumbnail delete handler. Removing the main image clears entry.mainImage without choosing a
     * replacement. Draft attachments, created by attachFiles and onVoiceRecordDone, have their
     * file deleted at once and the draft resaved. Other files are queued in
     * model.filesTobeRemoved.
     */
    private val photoDeleteListener: (DiaryAttachment) -> Unit = { att ->
        log.d("\"Delete image\" is clicked", tag = "ui")
        if (att.isMainImage) {
            model.entry.mainImage = ""
        }
        if (att.draft) {
            log.d("Draft attachment (${att.path}) was removed ( ${File(att.path).delete()})")
            saveDraft()
        } else {
            model.filesTobeRemoved.add(att.path)
        }
        if (model.mediaFiles.isEmpty()) {
            binding.imagesPlaceholder.visibility = GONE
        }
        model.entryChanged = true
    }
    /**
     * Tapping a thumbnail toggles it as the main image. With the main image at index 0, tapping
     * index 2 unsets index 0, marks index 2 as main and copies its path and type into the entry.
     * Tapping the current main image clears it, leaving none. When Settings hides attachments,
     * nothing changes and a warning shows once per model.
     */
    private val photoClickListener: (Int, Boolean, ImageView, Int, Int, Boolean) -> Unit = { index, _, _, _, _, _ ->
        if (!Settings.showAttachments) {
            if (model.showAttachmentsTips) {
                Toasty.warning(requireActivity(), R.string.show_attachement_disabled, Toasty.LENGTH_LONG).show()
            }
            model.showAttachmentsTips = false
        } else {
            val att = model.mediaFiles[index]
            if (Settings.showAttachmentsTips && !att.isMainImage) {
                Snackbar.make(binding.container, R.string.show_attachment_tips, Snackbar.LENGTH_LONG).setAction(android.R.string.ok){}.show()
                Settings.showAttachmentsTips = false
            }
            if (!att.isMainImage) {
                var oldMainIdx = -1
                model.mediaFiles.forEachIndexed { i, old ->
                    if (old.isMainImage && oldMainIdx == -1) {
                        oldMainIdx = i
                    }
                }
                if (oldMainIdx != -1) {
                    model.mediaFiles[oldMainIdx].isMainImage = false
                }
                att.isMainImage = true
                model.entry.mainImage = att.path
                model.entry.mainAttachmentType = att.type
                if (oldMainIdx == -1) {
                    log.d("New main media file selected:  $index", true)
                } else {
                    log.d("New main media file selected: $oldMainIdx --> $index", true)
                }
            } else {
                att.isMainImage = false
                model.entry.mainImage = ""
                log.d("Main image has been removed", true)
            }
            model.entryChanged = true
        }
    }
    /**
     * Removes the note by index before checking its draft flag, so the list and the adapter's next
     * setData agree. The file is then handled the same way as in photoDeleteListener.
     */
    private val voiceDeleteListener: (path: String, idx: Int) -> Unit = { _, idx ->
        log.d("\"Delete voice\" is clicked", tag = "ui")
        val att = model.voiceNotes[idx]
        model.voiceNotes.removeAt(idx)
        model.entryChanged = true
        if (att.draft) {
            log.d("Draft attachment (${att.path}) was removed ( ${File(att.path).delete()})")
            saveDraft()
        } else {
            model.filesTobeRemoved.add(att.path)
        }
    }
}
