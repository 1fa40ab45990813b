/*
 * Helpers for the diary app's screens and files. They turn stored HTML into styled text through
 * Aztec, convert between dp and pixels, and format dates, durations, sizes and greetings. They
 * also pick unused file names and resolve theme attributes. fillImages builds the attachment grid:
 * it inflates a layout chosen by image count and orientation, adds delete, play, duration and
 * share badges, then loads images with Glide. Media export branches on SDK level, into MediaStore
 * or a public folder copy. Sharing builds the text and MIME types, and every path ends in the
 * private share. One lazily fetched vibrator serves all haptic calls.
 */
package ru.cynetra.safediary

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.textview.MaterialTextView

import es.dmoral.toasty.Toasty

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

import kotlin.math.log10
import kotlin.math.pow

import org.apache.commons.lang3.RandomStringUtils
import org.apache.commons.lang3.time.DurationFormatUtils
import org.wordpress.aztec.AlignmentRendering
import org.wordpress.aztec.AztecParser
import org.wordpress.aztec.source.Format
import org.wordpress.aztec.spans.AztecHeadingSpan
import org.wordpress.aztec.util.CleaningUtils

import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryAttachment
import ru.cynetra.safediary.db.DiaryEntry
import ru.cynetra.safediary.fragments.dialogs.PrepareFilesDialog
import ru.cynetra.safediary.fragments.views.AdvancedClickHandler

val APP_DIR_MEDIA = "images"
const val CLICK_DELAY = 1000L
const val SHOW_KEYBOARD_DELAY = 300L

/**
 * Fetched once, on first use, from the application context and then reused by doubleVibration,
 * vibrate and vibrate2. The `!!` throws on that first use if the system returns no vibrator
 * service.
 */
private val vibrator by lazy { Application.instance.getSystemService(Vibrator::class.java)!! }

/**
 * First the nested bold tags are cleaned, then source-editor formatting is stripped, and only then
 * is the HTML parsed with span-level alignment. The parsed text is copied into a fresh builder, so
 * that Format.preProcessSpannedText can adjust a mutable copy in place. That copy is the one
 * returned.
 */
fun aztecFromHtml(input: String): SpannableStringBuilder {
    val ssb = SpannableStringBuilder()
    val aztecParser = AztecParser(AlignmentRendering.SPAN_LEVEL)
    val styledSpanned = aztecParser.fromHtml(
        Format.removeSourceEditorFormatting(
            CleaningUtils.cleanNestedBoldTags(input),
            false,
            false
        ), Application.instance, false, true
    )
    ssb.append(styledSpanned)
    Format.preProcessSpannedText(ssb, false)
    return ssb
}

/**
 * The product is truncated, not rounded. At density 2.625, 10 dp gives 26.25, which becomes 26 px.
 */
fun convertDpToPixel(dp: Int): Int {
    return (dp * Application.instance.resources.displayMetrics.density).toInt()
}

/**
 * Also truncates, so a round trip can lose a unit. 26 px at density 2.625 gives 9.9, which becomes
 * 9 dp, not the original 10.
 */
fun convertPixelToDp(pix: Int): Int {
    return (pix / Application.instance.resources.displayMetrics.density).toInt()
}

/**
 * Dimensions are read as floats and truncated to whole pixels. The horizontal value pads left and
 * right, and the vertical value pads top and bottom. The view is made clickable and focusable, so
 * callers can attach listeners to each chip.
 */
fun createChips(context: Context, chipsText: String): MaterialTextView {
    val horizontalPadding = context.resources.getDimension(R.dimen.custom_chips_padding_left_right).toInt()
    val verticalPadding = context.resources.getDimension(R.dimen.custom_chips_padding_top_bottom).toInt()
    return MaterialTextView(context).apply {
        isClickable = true
        isFocusable = true
        text = chipsText
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        setTextAppearance(R.style.TagsTextAppearance)
        setBackgroundResource(R.drawable.custom_chips_background)
    }
}

/**
 * Both animations share one duration. The shown view is made visible at zero alpha first, so it
 * fades in rather than popping in. The hidden view keeps its layout space until its fade ends, and
 * only then becomes GONE. Clearing the listener on the shown view's animator stops a listener left
 * from an earlier crossfade, which hid this same view, from hiding it again.
 */
fun crossfade(hide: View, show: View, duration: Long = 250L) {
    show.alpha = 0f
    show.visibility = View.VISIBLE

    show.animate()
        .alpha(1f)
        .setDuration(duration)
        .setListener(null)

    hide.animate()
        .alpha(0f)
        .setDuration(duration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                hide.visibility = View.GONE
            }
        })
}

fun doubleVibration() {
    // On Android Q and later the predefined double-click effect is used. Older versions get a
    // timed waveform instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK));
    } else {
        // The first value is the initial off delay, then on and off alternate. So this waits 55
        // ms, buzzes 25 ms, pauses 55 ms and buzzes 25 ms. A repeat index of -1 plays the pattern
        // once.
        vibrator.vibrate(longArrayOf(55, 25, 55, 25), -1)
    }
}

/**
 * Builds one text of the view's four paddings, each turned into dp through convertPixelToDp and so
 * truncated, and passes it to log.
 */
fun View.dumpPadding() {
    log.d("left=${convertPixelToDp(this.paddingLeft)} top=${convertPixelToDp(this.paddingTop)} " +
            "right=${convertPixelToDp(this.paddingRight)}  bottom=${convertPixelToDp(this.paddingBottom)}  ")
}

/**
 * The container is not cleared here; callers must clear it, as the delete handler does before it
 * rebuilds. The images list is changed in place on delete, so the caller's list shrinks too. A
 * count of zero or above ten adds nothing.
 */
fun fillImages(
    images: MutableList<DiaryAttachment>, layoutInflater: LayoutInflater,
    context: Context, imagesPlaceholder: ViewGroup, editing: Boolean,
    deleteListener: ((DiaryAttachment) -> Unit)? = null,
    clickListener: ((index: Int, isImage: Boolean,
                     imageView: ImageView, scaleX: Int, scaleY: Int, zoomed: Boolean
        ) -> Unit)? = null
) {
    // The position of an id in this array is the attachment index. Image i of the list is shown in
    // the view with id img i. Every chosen layout must contain img0 up to the last index it shows.
    val attachmentIds = arrayOf(
        R.id.img0, R.id.img1, R.id.img2, R.id.img3, R.id.img4,
        R.id.img5, R.id.img6, R.id.img7, R.id.img8, R.id.img9)

    // Each layout is inflated without a parent. The layout params of its root in XML are therefore
    // not kept when it is later added to imagesPlaceholder.
    val placeholder: ConstraintLayout? = when (images.size) {
        1 -> layoutInflater.inflate(R.layout.image_1_item, null, false) as ConstraintLayout
        2 -> {
            // Two landscape images get the horizontal layout. Any other pair is shown side by
            // side, and the first image's end edge is moved as below.
            if (images[0].isLandscape && images[1].isLandscape) {
                layoutInflater.inflate(R.layout.image_2_items_horiz, null, false) as ConstraintLayout
            } else {
                val placeholder = layoutInflater.inflate(R.layout.image_2_items, null, false) as ConstraintLayout
                // Correct right border position:
                val img0 = placeholder.findViewById<View>(R.id.img0)
                (img0.layoutParams as ConstraintLayout.LayoutParams).apply {
                    // Two portrait images split the row at vert_guideline_50. A landscape first
                    // image ends at vert_guideline_62. A portrait first image with a landscape
                    // second keeps the constraint from the XML.
                    if (!images[0].isLandscape && !images[1].isLandscape) {
                        endToStart = R.id.vert_guideline_50
                    } else if (images[0].isLandscape) {
                        endToStart = R.id.vert_guideline_62
                    }
                }.also { img0.layoutParams = it }
                placeholder
            }
        }
        3 -> {
            // For three or four images, only the first image's orientation picks the layout.
            if (images[0].isLandscape) {
                layoutInflater.inflate(R.layout.image_3_items_horiz, null, false) as ConstraintLayout
            } else {
                layoutInflater.inflate(R.layout.image_3_items, null, false) as ConstraintLayout
            }
        }
        4 -> {
            if (images[0].isLandscape) {
                layoutInflater.inflate(R.layout.image_4_items_horiz, null, false) as ConstraintLayout
            } else {
                layoutInflater.inflate(R.layout.image_4_items, null, false) as ConstraintLayout
            }
        }
        5 ->  {
            (layoutInflater.inflate(R.layout.image_5_items, null, false) as ConstraintLayout).also {
                // Correct right border position:
                val img0 = it.findViewById<View>(R.id.img0)
                (img0.layoutParams as ConstraintLayout.LayoutParams).apply {
                    // Case by case, this gives vert_guideline_50 when images 0 and 1 are both
                    // portrait or both landscape. It gives vert_guideline_62 when only image 0 is
                    // landscape. When only image 1 is landscape, the XML constraint stays.
                    if (((!images[0].isLandscape && !images[1].isLandscape) && !images[0].isLandscape) || (images[0].isLandscape && images[1].isLandscape)) {
                        endToStart = R.id.vert_guideline_50
                    } else if (images[0].isLandscape) {
                        endToStart = R.id.vert_guideline_62
                    }
                }.also { img0.layoutParams = it }
            }
        }
        6 ->  {
            (layoutInflater.inflate(R.layout.image_6_items, null, false) as ConstraintLayout).also {
                // Correct right border position:
                val img0 = it.findViewById<View>(R.id.img0)
                (img0.layoutParams as ConstraintLayout.LayoutParams).apply {
                    // Same table as the five-image case. Images 0 and 1 decide the end edge of
                    // img0.
                    if (((!images[0].isLandscape && !images[1].isLandscape) && !images[0].isLandscape) || (images[0].isLandscape && images[1].isLandscape)) {
                        endToStart = R.id.vert_guideline_50
                    } else if (images[0].isLandscape) {
                        endToStart = R.id.vert_guideline_62
                    }
                }.also { img0.layoutParams = it }
            }
        }
        // Seven images, like ten, use their layout unchanged.
        7 -> layoutInflater.inflate(R.layout.image_7_items, null, false) as ConstraintLayout
        8 ->  {
            (layoutInflater.inflate(R.layout.image_8_items, null, false) as ConstraintLayout).also {
                // Correct right border position:
                val img3 = it.findViewById<View>(R.id.img3)
                (img3.layoutParams as ConstraintLayout.LayoutParams).apply {
                    // In this layout the pair that decides is images 3 and 4, and the view
                    // adjusted is img3. The outcome table matches the five-image case.
                    if (((!images[3].isLandscape && !images[4].isLandscape) && !images[3].isLandscape) || (images[3].isLandscape && images[4].isLandscape)) {
                        endToStart = R.id.vert_guideline_50
                    } else if (images[3].isLandscape) {
                        endToStart = R.id.vert_guideline_62
                    }
                }.also { img3.layoutParams = it }
            }
        }
        9 ->  {
            (layoutInflater.inflate(R.layout.image_9_items, null, false) as ConstraintLayout).also {
                // Correct right border position:
                val img3 = it.findViewById<View>(R.id.img3)
                (img3.layoutParams as ConstraintLayout.LayoutParams).apply {
                    if (((!images[3].isLandscape && !images[4].isLandscape) && !images[3].isLandscape) || (images[3].isLandscape && images[4].isLandscape)) {
                        endToStart = R.id.vert_guideline_50
                    } else if (images[3].isLandscape) {
                        endToStart = R.id.vert_guideline_62
                    }
                }.also { img3.layoutParams = it }
            }
        }
        10 -> layoutInflater.inflate(R.layout.image_10_items, null, false) as ConstraintLayout
        else -> null
    }
    // An empty list, or more than ten images, leaves the container as it was.
    if (placeholder == null) return
    // Badges are collected and added only after the loop. Adding them inside it would change
    // childCount while the loop runs. The new image views would then be visited as children and
    // get badges of their own.
    val additionalViews = ArrayList<View>()
    for (i in 0 until placeholder.childCount) {
        val view = placeholder.getChildAt(i)
        // Only image views get badges, and other children of the layout are skipped.
        if (view is ImageView) {
            if (editing) {
                // Create 'X' badge to delete image
                val layoutParams = ConstraintLayout.LayoutParams(convertDpToPixel(28), convertDpToPixel(28)).apply {
                    this.endToEnd = view.id
                    this.topToTop = view.id
                    this.topMargin = convertDpToPixel(4)
                    this.marginEnd = convertDpToPixel(4)
                }
                val deleteBadge = ImageView(context).apply {
                    this.layoutParams = layoutParams
                    val p = convertDpToPixel(5)
                    setPadding(p, p, p, p)
                    this.setImageResource(R.drawable.ic_close)
                    setBackgroundResource(R.drawable.remove_image_btn)
                    isClickable = true
                    setOnClickListener {
                        // The index comes back from the view's id. A tap on img3 removes
                        // images[3]. The removal happens even when deleteListener is null. The
                        // whole grid is then rebuilt, so the layout and badges are chosen again
                        // for the smaller count.
                        val attachment = images.removeAt(attachmentIds.indexOf(view.id))
                        deleteListener?.invoke(attachment)
                        imagesPlaceholder.removeAllViews()
                        fillImages(images, layoutInflater, context, imagesPlaceholder, editing, deleteListener, clickListener)
                    }
                }
                additionalViews.add(deleteBadge)
            }
            // Create play button on video
            if (images[i].type == AttachmentType.VIDEO) {
                // All four sides are constrained to the image, which centres the 43 dp play icon
                // on it.
                val layoutParams = ConstraintLayout.LayoutParams(convertDpToPixel(43), convertDpToPixel(43)).apply {
                    this.endToEnd = view.id
                    this.topToTop = view.id
                    this.startToStart = view.id
                    this.bottomToBottom = view.id
                }
                ImageView(context).apply {
                    this.layoutParams = layoutParams
                    val padding = convertDpToPixel(5)
                    setPadding(padding, padding, padding, padding)
                    this.setImageResource(R.drawable.ic_play)
                    setBackgroundResource(R.drawable.video_play_background)
                    // Outside editing, a tap on the play icon is passed on as a click on the image
                    // beneath it. In editing no listener is set here.
                    if (!editing) {
                        this.setOnClickListener {
                            view.performClick()
                        }
                    }
                }.also {
                    additionalViews.add(it)
                    // Add duration mark
                    val layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        this.startToStart = view.id
                        this.bottomToBottom = view.id
                        this.bottomMargin = convertDpToPixel(8)
                        this.marginStart = convertDpToPixel(8)
                    }
                    // The duration label sits at the image's bottom start corner, 8 dp in from
                    // each edge. It shows the attachment's duration as formatted by msecToString.
                    TextView(context).apply {
                        this.layoutParams = layoutParams
                        textSize = 12f
                        setPadding(convertDpToPixel(8), convertDpToPixel(2), convertDpToPixel(8), convertDpToPixel(2))
                        setTextColor(Color.WHITE)
                        setBackgroundResource(R.drawable.video_duration_background)
                        text = msecToString(images[i].duration)
                    }.also {
                        additionalViews.add(it)
                    }
                }
            }
        }
    }

    // Create 'Share' button
    val mainImageIndex = images.indexOfFirst { it.isMainImage } // If there is no main image, this will return -1
    // This stays null unless editing and Settings.showAttachments are both true. The click handler
    // below then has no badge to move or toggle.
    var shareImageBadge: ImageView? = null
    if (editing && Settings.showAttachments) {
        val layoutParams = ConstraintLayout.LayoutParams(convertDpToPixel(28), convertDpToPixel(28)).apply {
            // With no main image the badge gets no anchor constraints and starts hidden. The first
            // image click attaches it to that image and shows it.
            if (mainImageIndex != -1) {
                this.startToStart = attachmentIds[mainImageIndex]
                this.topToTop = attachmentIds[mainImageIndex]
            }
            this.topMargin = convertDpToPixel(4)
            this.marginStart = convertDpToPixel(4)
        }
        shareImageBadge = ImageView(context).apply {
            this.layoutParams = layoutParams
            val p = convertDpToPixel(6)
            setPadding(p, p, p, p)
            this.setImageResource(R.drawable.ic_done)
            imageTintList = ColorStateList.valueOf(Color.BLACK)
            setBackgroundResource(R.drawable.remove_image_btn)
            backgroundTintList = ColorStateList.valueOf(Color.YELLOW)
            isVisible = mainImageIndex != -1
        }
        additionalViews.add(shareImageBadge)
    }
    // Add all additional views to placeholder
    for (additionalView in additionalViews) {
        placeholder.addView(additionalView)
    }
    // Set image glide, set click listener
    images.indices.forEach { imageIndex ->
        val imageView = placeholder.findViewById<ImageView>(attachmentIds[imageIndex])
        if (clickListener != null) {
            // The handler is built with two true flags, the image view and a callback. The
            // callback gets scale values, whether the touch counts as an image click, and a zoom
            // state. All of these go to clickListener together with this image's index.
            AdvancedClickHandler(true, true, imageView) { scaleX, scaleY, isImage, zoomed ->
                clickListener.invoke(imageIndex, isImage, imageView, scaleX, scaleY, zoomed)
                // Show or hide (depended from state) 'share' button
                shareImageBadge?.let {
                    val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
                    // A tap on the image that holds the badge toggles the badge's visibility. A
                    // tap on another image moves the badge there and shows it. If the badge is on
                    // img1, tapping img1 hides it, tapping again shows it, and tapping img2 moves
                    // it. Only the badge view's constraints change here.
                    when {
                        layoutParams.startToStart == imageView.id -> {
                            it.isVisible = !it.isVisible
                        }
                        else -> {
                            it.isVisible = true
                            layoutParams.apply {
                                this.startToStart = imageView.id
                                this.topToTop = imageView.id
                            }
                        }
                    }
                    // Assigned back so the moved constraints take effect in the next layout pass.
                    it.layoutParams = layoutParams
                }
            }
        }
        // A grey colour drawable stands in while each image loads, and the loaded image
        // cross-fades in over it.
        Glide.with(context)
            .load(images[imageIndex].path)
            .placeholder(ColorDrawable(Color.GRAY))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imageView)
    }
    // Added last, after every badge and listener is in place, so the grid appears complete.
    imagesPlaceholder.addView(placeholder)
}

/**
 * The result fills R.string.postTime with a date part and an H:mm time. Later checks overwrite
 * earlier ones, so the order matters. Last year's posts show their year. Posts from earlier this
 * year show day and month. Posts from yesterday or today show the matching word.
 */
fun formatPostDate(thisMsgTime: Long, res: Resources): String {
    // Formatters use res.locale(), so month names follow the app's resource language, not the
    // device default.
    val dateFormatDayMonth = SimpleDateFormat("d MMMM", res.locale())
    val dateFormatFullDate = SimpleDateFormat("d MMMM yyyy", res.locale())


    val dateFormatTime = SimpleDateFormat("H:mm", res.locale())
    val todayDays = GregorianCalendar.getInstance()
    todayDays.timeInMillis = System.currentTimeMillis()
    todayDays.set(Calendar.HOUR_OF_DAY, 0)
    todayDays.set(Calendar.MINUTE, 0)
    todayDays.set(Calendar.SECOND, 0)
    todayDays.set(Calendar.MILLISECOND, 0)

    val todayBegin = todayDays.timeInMillis
    // Yesterday and tomorrow are fixed 24-hour offsets from today's local midnight.
    val yesterdayBegin = todayBegin - 24 * 60 * 60 * 1000
    val tomorrowBegin = todayBegin + 24 * 60 * 60 * 1000

    // The same calendar is reused after todayBegin has been read. Moving it to the first of
    // January gives midnight at the start of the current year.
    todayDays.set(Calendar.MONTH, Calendar.JANUARY)
    todayDays.set(Calendar.DAY_OF_MONTH, 1)
    val startYear = todayDays.timeInMillis
    var date: String = ""
    // Times before this year get the full date with the year, and later times get day and month
    // only. The two checks cover every value.
    if (thisMsgTime < startYear) {
        date = dateFormatFullDate.format(thisMsgTime)
    }
    if (thisMsgTime >= startYear) {
        date = dateFormatDayMonth.format(thisMsgTime)
    }

    if (thisMsgTime >= yesterdayBegin && thisMsgTime < todayBegin) {
        date = res.getString(R.string.postTimeYesterday)
    }

    if (thisMsgTime >= todayBegin && thisMsgTime < tomorrowBegin) { // Today
        date = res.getString(R.string.postTimeToday)
    }


    val dateTime = dateFormatTime.format(thisMsgTime)
    return res.getString(R.string.postTime, date, dateTime)
}

/**
 * Uses the default time zone, and returns local midnight of the day that contains the input.
 */
fun getBeginOfDay(input: Long): Long {
    val today = GregorianCalendar()
    today.timeInMillis = input
    today.set(Calendar.HOUR_OF_DAY, 0)
    today.set(Calendar.MINUTE, 0)
    today.set(Calendar.SECOND, 0)
    today.set(Calendar.MILLISECOND, 0)
    return today.timeInMillis
}

/**
 * Keeps the year and month and moves to day 1 at 00:00:00.000 in the default time zone.
 */
fun getBeginOfMonth(input: Date): Long {
    val beginOfTimes = GregorianCalendar()
    beginOfTimes.timeInMillis = input.time
    beginOfTimes.set(Calendar.DAY_OF_MONTH, 1)
    beginOfTimes.set(Calendar.HOUR_OF_DAY, 0)
    beginOfTimes.set(Calendar.MINUTE, 0)
    beginOfTimes.set(Calendar.SECOND, 0)
    beginOfTimes.set(Calendar.MILLISECOND, 0)
    return beginOfTimes.timeInMillis
}

/**
 * Any non-zero data counts as true. If the attribute isn't found, the result is whatever data the
 * passed TypedValue already held. The default fresh instance gives false.
 */
fun Context.getBooleanFromAttr(attrBoolean: Int, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Boolean {
    theme.resolveAttribute(attrBoolean, typedValue, resolveRefs)
    return typedValue.data != 0
}

/**
 * Returns the raw data field. It is a colour only when the attribute resolves to a colour value.
 * An unresolved attribute leaves whatever the TypedValue held, which is 0 for a fresh one.
 */
fun Context.getColorFromAttr(attrColor: Int, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}

/**
 * The stored index maps through getThemeByIndex, so an unknown index falls back to the first
 * theme.
 */
fun getCurrentTheme(): Int {
    return getThemeByIndex(Settings.theme)
}

@SuppressLint("SimpleDateFormat")
fun File.getDateFileName(inputName: String, prefix: String = ""): File {
    val pattern = "yyyyMMdd_HHmmss_SSS"
    // Locale.US keeps the digits ASCII whatever the device locale is.
    val dateFormat = SimpleDateFormat(pattern, Locale.US)
    var new: File
    do {
        val fileExtension = inputName.substringAfterLast(".", "")
        new = File(this,prefix + dateFormat.format(Date()) + "." + fileExtension)
    } while (new.exists())
    return new
}

/**
 * The dimension is resolved against the current theme and rounded to whole pixels. It is 0 when
 * the attribute is absent. The array is recycled before returning because TypedArray instances are
 * pooled.
 */
fun Context.getDimensionFromAttr(attrDimension: Int): Int {
    val array = obtainStyledAttributes(intArrayOf(attrDimension))
    val dimension = array.getDimensionPixelSize(0, 0)
    array.recycle()
    return dimension
}

fun getEndOfMonth(input: Date): Long {
    val endOfMonth = GregorianCalendar()
    endOfMonth.timeInMillis = input.time
    endOfMonth.set(Calendar.DATE, endOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH))
    endOfMonth.set(Calendar.HOUR_OF_DAY, 23)
    endOfMonth.set(Calendar.MINUTE, 59)
    endOfMonth.set(Calendar.SECOND, 59)
    endOfMonth.set(Calendar.MILLISECOND, 999)
    return endOfMonth.timeInMillis
}

/**
 * Hours map as 0 to 3 night, 4 to 11 morning and 12 to 16 afternoon, and everything else is
 * evening. 16:59 greets the afternoon, and 17:00 the evening.
 */
fun getGreetingsMessage(context: Context): String {
    val calendar: Calendar = GregorianCalendar.getInstance()
    calendar.time = Date(System.currentTimeMillis())

    val timeOfDay = calendar[Calendar.HOUR_OF_DAY]

    return if (timeOfDay in 0..3) {
        context.getString(R.string.toolbar_title_night)
    } else if (timeOfDay in 4..11) {
        context.getString(R.string.toolbar_title_morning)
    } else if (timeOfDay in 12..16) {
        context.getString(R.string.toolbar_title_afternoon)
    } else {
        context.getString(R.string.toolbar_title_evening)
    }
}

fun getMimeType(file: File): String {
    val extension = file.extension
    var type: String? = null
    if (extension.isNotEmpty()) {
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
    }

    if (type == null) {
        type = "*/*" // fallback type.
    }
    return type
}

/**
 * If input name is "abc.txt", so method return next names:
 *      abc.txt
 *      abc(1).txt
 *      abc(2).txt
 *      abc(3).txt
 */
fun File.getNonExistedFileName(inputName: String): File {
    // The name is split at its last dot only once, on the first clash, so the counter always
    // attaches to the original base. "abc(1).txt" never becomes "abc(1)(1).txt". "archive.tar.gz"
    // yields "archive.tar(1).gz". ".nomedia" yields "(1).nomedia". A name with no dot yields
    // "abc(1)".
    var inputFile = File(this, inputName)
    if (!inputFile.exists()) return inputFile
    var counter = 1
    var baseName: String? = null
    var fileExtension: String? = null
    while (inputFile.exists()) {
        val dotIndex = inputFile.name.lastIndexOf('.')
        if (dotIndex >= 0) {
            if (baseName == null) {
                fileExtension = inputFile.name.substring(dotIndex + 1)
                baseName = inputFile.name.substring(0, dotIndex)
            }
            inputFile = File(inputFile.parent, baseName + "(${counter++})." + fileExtension)
        } else {
            if (baseName == null) baseName = inputFile.name
            inputFile = File(inputFile.parent, baseName + "(${counter++})")
        }
    }
    return inputFile
}

/**
 * Twenty random alphanumeric characters keep the input's text after its last dot. Drawing repeats
 * until the name is free in this directory.
 */
fun File.getRandomFileName(inputName: String): File {
    var new: File
    do {
        val random = RandomStringUtils.randomAlphanumeric(20)
        val fileExtension = inputName.substringAfterLast(".", "")
        new = File(this,random + "." + fileExtension)
    } while (new.exists())
    return new
}

/**
 * Indices 0 to 9 map to themes. Any other value, negatives included, falls back to Mint, the same
 * as 0.
 */
fun getThemeByIndex(index: Int): Int {
    return when (index) {
        0 -> R.style.Mint
        1 -> R.style.Orange
        2 -> R.style.Sky
        3 -> R.style.Sunset
        4 -> R.style.Forest
        5 -> R.style.Strawberries
        6 -> R.style.Purple
        7 -> R.style.Pink
        8 -> R.style.Brown
        9 -> R.style.Steel
        else -> R.style.Mint
    }
}

@SuppressLint("DiscouragedApi")
fun Resources.locale(): Locale {
    val resLocale = this.getString(R.string.res_lang)
    return Locale(resLocale)
}

/**
 * With no hours field in the pattern, minutes are not capped at 60. 3,725,000 ms gives "62:05",
 * and leftover milliseconds are dropped, so 65,999 gives "01:05".
 */
fun msecToString(msec: Int): String = DurationFormatUtils.formatDuration(msec.toLong(), "mm:ss")

/**
 * Zero or negative sizes return "0" with no unit. digitGroups is the floor of the base-1024
 * logarithm. 1536 gives 1.058, which floors to 1, so 1536/1024 is "1.5" plus units[1]. 1023 gives
 * 0, so "1,023" plus units[0]. The units array must cover the largest group a Long can reach.
 */
fun readableFileSize(size: Long, context: Context = Application.instance): String {
    if (size <= 0) return "0"
    val units = context.resources.getStringArray(R.array.dataSizeUnits)
    val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
    return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
}

/**
 * Android Q and later export through MediaStore. Older versions copy into a public folder.
 */
fun saveMediaFile(attachment: DiaryAttachment, fragment: Fragment) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        saveMediaFileNew(attachment, fragment)
    } else {
        saveMediaFileOld(attachment, fragment)
    }
}

@RequiresApi(api = Build.VERSION_CODES.Q)
private fun saveMediaFileNew(attachment: DiaryAttachment, fragment: Fragment) {
    val appContext = Application.instance
    val sourceFile = File(attachment.path)
    log.d("Try to save media file $sourceFile Size: ${readableFileSize(sourceFile.length())} Type: ${attachment.type}")
    Application.logEvent("save_media", Bundle().apply { putString("type", attachment.type.name) })
    if (sourceFile.length() > 52428800L) {
        // The authority is the package name plus ".fileprovider", the same one share uses.
        val fileUri = FileProvider.getUriForFile(appContext, appContext.packageName + ".fileprovider", sourceFile)
        val singleFile = MediaInfo(fileUri, sourceFile.name, sourceFile.length(), attachment.type)
        PrepareFilesDialog().apply {
            arguments = Bundle().apply {
                putString("caller", fragment::class.simpleName)
                putLong("files_size", sourceFile.length())
                putParcelableArrayList("files_in", arrayListOf(singleFile))
                // An empty output array is passed here. The pre-Q path passes a target path
                // instead.
                putStringArray("files_out", arrayOf())
            }
        }.show(fragment.parentFragmentManager, "PrepareFilesDialog")
        return
    }
    val (mediaContentUri, contentValues) = PrepareFilesDialog.getContentValuesAndUri(
        attachment.path, attachment.type
    )
    // These are declared outside try so that catch can delete the record and finally can close the
    // streams.
    var targetFileUri: Uri? = null
    val resolver: ContentResolver = appContext.contentResolver
    var output: OutputStream? = null
    var input: FileInputStream? = null
    try {
        // Null results become IOExceptions so that every failure goes through the same catch path.
        targetFileUri = resolver.insert(mediaContentUri, contentValues)
            ?: throw IOException("Failed to create new MediaStore record.")
        output = resolver.openOutputStream(targetFileUri)
            ?: throw IOException("Failed to create output stream")
        input = FileInputStream(sourceFile)
        val buf = ByteArray(204800)
        var bytesRead: Int
        // The loop copies until read returns 0 or -1, the end of the source file.
        while (input.read(buf).also { bytesRead = it } > 0) {
            output.write(buf, 0, bytesRead)
        }
        // Mark the record as no longer pending
        contentValues.put(MediaStore.Files.FileColumns.IS_PENDING, false)
        // The same values, now carrying the changed flag, are written back to the new record.
        resolver.update(targetFileUri, contentValues, null, null)
        log.i("File ${sourceFile.name} has been saved to $targetFileUri", true)
        Toasty.success(fragment.requireActivity(), R.string.file_saved_successfully).show()
    } catch (e: Exception) {
        log.e("Can't save media file!", e, true)
        Toasty.error(fragment.requireActivity(), R.string.wtf_error).show()
        // Don't leave an orphan entry in the MediaStore
       if (targetFileUri != null)  resolver.delete(targetFileUri, null, null)
    } finally {
        // Each close sits in its own runCatching, so a failing output close doesn't skip the input
        // close or hide an earlier exception.
        runCatching { output?.close() }
        runCatching { input?.close() }
    }
}

/**
 * The target is a SafeDiary folder under the public directory for the attachment type. Two try
 * levels report failures differently. Folder creation or URI failures show cant_save_media, and
 * copy failures show wtf_error.
 */
private fun saveMediaFileOld(attachment: DiaryAttachment, fragment: Fragment) {
    val appContext = Application.instance
    val sourceFile = File(attachment.path)
    log.d("Try to save media file $sourceFile Size: ${readableFileSize(sourceFile.length())} Type: ${attachment.type}")
    Application.logEvent("save_media", Bundle().apply { putString("type", attachment.type.name) })
    // Used as an expression without else, so it must cover every AttachmentType. A new type needs
    // a branch here.
    val collectionDir = when (attachment.type) {
        AttachmentType.IMAGE -> Environment.DIRECTORY_PICTURES
        AttachmentType.VIDEO -> Environment.DIRECTORY_MOVIES
        AttachmentType.VOICE -> Environment.DIRECTORY_MUSIC
        AttachmentType.FILE -> Environment.DIRECTORY_DOWNLOADS
    }
    val safeDiary =
        File(Environment.getExternalStoragePublicDirectory(collectionDir), "SafeDiary")
    // The name is picked before the folder exists. In a missing folder nothing clashes, so the
    // original name is kept.
    val targetFile = safeDiary.getNonExistedFileName(sourceFile.name)
    try {
        // Create storage directory if it does not exist
        if (!safeDiary.exists() && !safeDiary.mkdirs()) {
            throw IOException("Can't create directory ${safeDiary.absolutePath}")
        }
        val fileUri = FileProvider.getUriForFile(appContext, appContext.packageName + ".fileprovider", sourceFile)
        val singleFile = MediaInfo(fileUri, sourceFile.name, sourceFile.length(), attachment.type)
        // Large files go to PrepareFilesDialog with the chosen target path and the index flag set.
        // The dialog then does the copy instead of this method.
        if (sourceFile.length() > 52428800L) {
            PrepareFilesDialog().apply {
                arguments = Bundle().apply {
                    putString("caller", fragment::class.simpleName)
                    putLong("files_size", sourceFile.length())
                    putParcelableArrayList("files_in", arrayListOf(singleFile))
                    putStringArray("files_out", arrayOf(targetFile.absolutePath))
                    putBoolean("index", true)
                }
            }.show(fragment.parentFragmentManager, "PrepareFilesDialog")
            return
        }
        try {
            // Both channels are closed by use, even when the transfer throws.
            FileInputStream(sourceFile).channel.use { srcChannel ->
                FileOutputStream(targetFile).channel.use { srcChannel.transferTo(0, srcChannel.size(), it) }
            }
            // The new file is scanned so that media apps list it without waiting for a full
            // rescan.
            scanFile(targetFile)
            log.i("File ${sourceFile.name} has been saved to $targetFile", true)
            Toasty.success(fragment.requireActivity(), R.string.file_saved_successfully).show()
        } catch (e: Exception) {
            log.e("Can't save media file!", e, true)
            Toasty.error(fragment.requireActivity(), R.string.wtf_error).show()
        }
    } catch (e: Exception) {
        Toasty.error(fragment.requireActivity(), R.string.cant_save_media).show()
    }
}

fun scanFile(file: File) {
    // The MIME type comes from the file's extension through getMimeType, and the callback only
    // reports completion.
    MediaScannerConnection.scanFile(Application.instance,
        arrayOf(file.absolutePath),
        arrayOf(getMimeType(file)),
        object : MediaScannerConnection.MediaScannerConnectionClient {
            override fun onMediaScannerConnected() {}

            override fun onScanCompleted(path: String, uri: Uri) {
                log.d("Scan completed! $path added")
            }
        }
    )
}

/**
 * Each file becomes a FileProvider URI with read access. One intent carries the streams and
 * optional text. The app's own ImportActivity is left out of the chooser. Any exception shows an
 * error toast instead of propagating.
 */
private fun share(context: Context, inputFiles: List<File>, mimeTypes: Set<String>, text: String? = null) {
    try {
        log.d("Share ${if (text == null) "file" else "entry"}. mimeTypes: $mimeTypes inputFiles: $inputFiles")

        val uris = ArrayList<Uri>()
        inputFiles.forEach { file ->
            val fileUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            context.grantUriPermission(context.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uris.add(fileUri)
        }

        // Zero or one file uses ACTION_SEND, and several files use ACTION_SEND_MULTIPLE.
        val intent = Intent(if (inputFiles.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val strMimes = mimeTypes.singleOrNull()
            ?: mimeTypes.map { it.substringBefore('/') }.toSet().singleOrNull()?.let { "$it/*" } ?: "*/*"

        // With no files, only text is sent, as text/plain. Several MIME types of one kind give
        // that kind, such as image/*, and of different kinds */*.
        when {
            uris.size == 0 -> {
                intent.type = "text/plain"
            }
            uris.size == 1 -> {
                intent.type = strMimes
                intent.putExtra(Intent.EXTRA_STREAM, uris.first())
            }
            uris.size > 1 -> {
                intent.type = strMimes
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
        }
        // Text travels alongside any streams, not instead of them.
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text)
        // The exclusion list takes an array of component names, so the list is converted with
        // toTypedArray.
        Intent.createChooser(intent, context.getString(R.string.share)).run {
            putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, listOf(ComponentName(
                context, ImportActivity::class.java)).toTypedArray())
            context.startActivity(this)
        }
    } catch (e: Exception) {
        log.e("Can't share file $inputFiles", e, true)
        Toasty.error(context, R.string.wtf_error).show()
    }
}

/**
 * The shared text is built in order. First come the long date and time, then the mood name when
 * Settings.showMood is on, then a blank line and the body. The location block follows, then tags
 * as "#tag " with a trailing space. diaryEntry.mood indexes R.array.moods directly.
 */
fun shareEntry(context: Context, attachments: List<DiaryAttachment>, diaryEntry: DiaryEntry, text: String) {
    Application.logEvent("share_entry", null)
    val longDateFormat = android.text.format.DateFormat.getLongDateFormat(Application.instance)
    val timeFormat = android.text.format.DateFormat.getTimeFormat(Application.instance)
    val dateString = "${longDateFormat.format(Date(diaryEntry.date))} ${timeFormat.format(Date(diaryEntry.date))}"
    val textStringBuilder = StringBuilder(
        if (Settings.showMood) "$dateString\n${Application.instance.resources.getStringArray(R.array.moods)[diaryEntry.mood]}\n\n" else "$dateString\n\n"
    ).append(text)
    val locationText = if (diaryEntry.locations.isEmpty()) {
        ""
    } else {
        // Locations marked as camera are skipped. If all of them are skipped, the block is just
        // the two newlines, and tags then start after one more newline.
        StringBuilder("\n\n").apply {
            diaryEntry.locations.forEach {
                if (!it.camera) append("$it\n")
            }
        }.toString()
    }
    val tagsText = if (diaryEntry.tags.isEmpty()) ""
    else {
        // Tags need their own blank line only when no location block came before them.
        StringBuilder(if (locationText.isEmpty()) "\n\n" else "\n").apply {
            diaryEntry.tags.forEach { tag -> append("#$tag ") }
        }.toString()
    }
    textStringBuilder.append(locationText).append(tagsText)
    // Send media
    if (attachments.isEmpty()) {
        // With no attachments only the text goes out, with no streams.
        share(context, emptyList(), setOf(), textStringBuilder.toString())
    } else {
        val inputFiles = ArrayList<File>()
        val mimeTypes = mutableSetOf<String>()
        attachments.forEach {
            val f = File(it.path)
            inputFiles.add(f)
            // Voice attachments are always sent as audio/mp4, and other types by their file
            // extension.
            mimeTypes.add(if (it.type == AttachmentType.VOICE) "audio/mp4" else getMimeType(f))
        }
        share(context, inputFiles, mimeTypes, textStringBuilder.toString())
    }
}

fun shareFile(context: Context, inputFile: File) {
    Application.logEvent("share", null)
    // A single file with its extension's MIME type, and no text.
    share(context, listOf(inputFile), setOf(getMimeType(inputFile)), null)
}

@Suppress("Unused")
fun spanDump(text: Editable, start: Int = 0, end: Int = text.length) {
    log.w("Span dump >>>>>>>>>> ")
    text.getSpans(start, end, Any::class.java).forEach {
        when (it) {
            is ForegroundColorSpan -> {
                log.w(">> ForegroundColorSpan(${it.foregroundColor}): ${text.getSpanStart(it)} ....  ${text.getSpanEnd(it)}")
            }
            is AztecHeadingSpan -> {
                log.w(">> AztecHeadingSpan(nestingLevel=${it.nestingLevel}): ${text.getSpanStart(it)} ....  ${text.getSpanEnd(it)}")
            }
            else -> {
                val start = text.getSpanStart(it)
                val end = text.getSpanEnd(it)
                log.w(">> $it: $start ....  $end")
            }
        }
    }
}

fun Bundle.toMap(): Map<String, Any> {
    val map: MutableMap<String, Any> = mutableMapOf()
    // Keys whose value is null are left out, so a bundle of "a" to 1 and "b" to null gives {a=1}.
    for (key in this.keySet()) get(key)?.let { map[key] = it }
    return map
}

/**
 * One buzz at default amplitude, 50 ms unless a length is given.
 */
fun vibrate(duration: Long = 50) {
    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
}

fun vibrate2() {
    // A fixed 80 ms buzz at default amplitude.
    vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
}

// The call forms that the callers use for the functions above.
@JvmName("colorFromAttr")
fun getColorFromAttr(context: Context, attrColor: Int): Int = context.getColorFromAttr(attrColor)

/**
 * The extension File.getDateFileName has this same JVM signature, since its receiver becomes the
 * first parameter. The distinct JVM name avoids the clash.
 */
@JvmName("dateFileName")
fun getDateFileName(dir: File, inputName: String, prefix: String = ""): File = dir.getDateFileName(inputName, prefix)

/**
 * Renamed on the JVM for the same clash with the File extension of the same name.
 */
@JvmName("nonExistedFileName")
fun getNonExistedFileName(dir: File, inputName: String): File = dir.getNonExistedFileName(inputName)

/**
 * Inside, the call with one argument resolves to the top-level getBeginOfMonth(Date), not back to
 * this extension. The JVM name differs because both would compile to getBeginOfMonth(Date).
 */
@JvmName("beginOfMonth")
fun Date.getBeginOfMonth(): Long = getBeginOfMonth(this)

/**
 * The one-argument call resolves to the top-level getEndOfMonth(Date), and the JVM name avoids a
 * signature clash with it.
 */
@JvmName("endOfMonth")
fun Date.getEndOfMonth(): Long = getEndOfMonth(this)

/**
 * The call with one argument picks the top-level function with its default context, not this
 * receiver-only extension.
 */
@JvmName("readableSize")
fun Long.readableFileSize(): String = readableFileSize(this)
