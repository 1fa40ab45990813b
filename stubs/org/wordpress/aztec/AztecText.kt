// Stand-in for org.wordpress:aztec (not served here): an EditText that edits styled text and reads/writes it as
// HTML through AztecParser. Inline formats apply to the selection, headings and alignment to its whole lines.
package org.wordpress.aztec

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AlignmentSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.EditText
import kotlin.math.max
import kotlin.math.min
import org.wordpress.aztec.source.Format
import org.wordpress.aztec.spans.AztecHeadingSpan

open class AztecText : EditText {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    interface OnSelectionChangedListener {
        fun onSelectionChanged(selStart: Int, selEnd: Int)
    }

    private var selectionListener: OnSelectionChangedListener? = null
    private var isInCalypsoMode = false
    private var isFocusOnVisible = true

    fun setOnSelectionChangedListener(listener: OnSelectionChangedListener) {
        selectionListener = listener
    }

    fun setCalypsoMode(isCompatibleWithCalypso: Boolean) {
        isInCalypsoMode = isCompatibleWithCalypso
    }

    fun setFocusOnVisible(focus: Boolean) {
        isFocusOnVisible = focus
    }

    /** Size in sp. */
    fun setTextSize(size: Int) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (isFocusOnVisible && visibility == VISIBLE) requestFocus()
    }

    public override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        selectionListener?.onSelectionChanged(selStart, selEnd)
    }

    fun fromHtml(source: String) {
        val html = Format.removeSourceEditorFormatting(source, isInCalypsoMode, false)
        val styled = SpannableStringBuilder(AztecParser(AlignmentRendering.SPAN_LEVEL).fromHtml(html, context, false, true))
        Format.preProcessSpannedText(styled, isInCalypsoMode)
        setText(styled)
    }

    fun toFormattedHtml(): String = AztecParser(AlignmentRendering.SPAN_LEVEL).toHtml(text, isInCalypsoMode)

    fun toggleFormatting(textFormat: ITextFormat) {
        val start = max(0, min(selectionStart, selectionEnd))
        val end = max(selectionStart, selectionEnd)
        // Any other format, such as a list or quote that Aztec toggles here, changes nothing and
        // only reports the selection again.
        when (textFormat) {
            AztecTextFormat.FORMAT_BOLD, AztecTextFormat.FORMAT_ITALIC,
            AztecTextFormat.FORMAT_UNDERLINE, AztecTextFormat.FORMAT_STRIKETHROUGH ->
                if (hasInline(textFormat, start, end)) {
                    removeInline(textFormat, start, end)
                } else {
                    // An empty span at the cursor styles the text typed there.
                    text.setSpan(newInline(textFormat), start, end,
                        if (start == end) Spanned.SPAN_INCLUSIVE_INCLUSIVE else Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                }
            AztecTextFormat.FORMAT_PARAGRAPH -> setBlock(AztecHeadingSpan::class.java, start, end, null) {
                AztecHeadingSpan(it.nestingLevel, it.level)
            }
            AztecTextFormat.FORMAT_ALIGN_LEFT, AztecTextFormat.FORMAT_ALIGN_CENTER, AztecTextFormat.FORMAT_ALIGN_RIGHT -> {
                val alignment = when (textFormat) {
                    AztecTextFormat.FORMAT_ALIGN_CENTER -> Layout.Alignment.ALIGN_CENTER
                    AztecTextFormat.FORMAT_ALIGN_RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
                    else -> Layout.Alignment.ALIGN_NORMAL
                }
                val applied = lineValues(AlignmentSpan::class.java, start, end) { it.alignment } == setOf(alignment)
                setBlock(AlignmentSpan::class.java, start, end, if (applied) null else AlignmentSpan.Standard(alignment)) {
                    AlignmentSpan.Standard(it.alignment)
                }
            }
            AztecTextFormat.FORMAT_HEADING_1, AztecTextFormat.FORMAT_HEADING_2, AztecTextFormat.FORMAT_HEADING_3,
            AztecTextFormat.FORMAT_HEADING_4, AztecTextFormat.FORMAT_HEADING_5, AztecTextFormat.FORMAT_HEADING_6 -> {
                val level = textFormat.name.last() - '0'
                val applied = lineValues(AztecHeadingSpan::class.java, start, end) { it.level } == setOf(level)
                setBlock(AztecHeadingSpan::class.java, start, end, if (applied) null else AztecHeadingSpan(1, level)) {
                    AztecHeadingSpan(it.nestingLevel, it.level)
                }
            }
        }
        onSelectionChanged(selectionStart, selectionEnd)
    }

    fun getAppliedStyles(selStart: Int, selEnd: Int): ArrayList<ITextFormat> {
        val styles = ArrayList<ITextFormat>()
        val start = min(selStart, selEnd).coerceIn(0, text.length)
        val end = max(selStart, selEnd).coerceIn(0, text.length)
        for (format in listOf(AztecTextFormat.FORMAT_BOLD, AztecTextFormat.FORMAT_ITALIC, AztecTextFormat.FORMAT_UNDERLINE,
                AztecTextFormat.FORMAT_STRIKETHROUGH, AztecTextFormat.FORMAT_LINK)) {
            if (hasInline(format, start, end)) styles.add(format)
        }
        lineValues(AztecHeadingSpan::class.java, start, end) { it.level }.singleOrNull()?.let {
            styles.add(AztecTextFormat.valueOf("FORMAT_HEADING_$it"))
        }
        lineValues(AlignmentSpan::class.java, start, end) { it.alignment }.singleOrNull()?.let {
            styles.add(when (it) {
                Layout.Alignment.ALIGN_CENTER -> AztecTextFormat.FORMAT_ALIGN_CENTER
                Layout.Alignment.ALIGN_OPPOSITE -> AztecTextFormat.FORMAT_ALIGN_RIGHT
                else -> AztecTextFormat.FORMAT_ALIGN_LEFT
            })
        }
        return styles
    }

    /** Asks for a URL and links the selection to it (an empty selection gets the URL as its text); empty unlinks. */
    fun showLinkDialog() {
        // One URL field only; Aztec's link dialog also edits the anchor text and can make the link
        // open in a new window.
        val start = max(0, min(selectionStart, selectionEnd))
        val end = max(selectionStart, selectionEnd)
        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        input.hint = "https://"
        input.setText(text.getSpans(start, end, URLSpan::class.java).firstOrNull()?.url)
        AlertDialog.Builder(context)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val url = input.text.toString().trim()
                removeInline(AztecTextFormat.FORMAT_LINK, start, end)
                if (url.isNotEmpty()) {
                    var linkEnd = end
                    if (start == end) {
                        text.insert(start, url)
                        linkEnd = start + url.length
                    }
                    text.setSpan(URLSpan(url), start, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                onSelectionChanged(selectionStart, selectionEnd)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun isInline(span: Any, format: ITextFormat) = when (format) {
        AztecTextFormat.FORMAT_BOLD -> span is StyleSpan && span.style == Typeface.BOLD
        AztecTextFormat.FORMAT_ITALIC -> span is StyleSpan && span.style == Typeface.ITALIC
        AztecTextFormat.FORMAT_UNDERLINE -> span is UnderlineSpan && (text.getSpanFlags(span) and Spanned.SPAN_COMPOSING) == 0
        AztecTextFormat.FORMAT_STRIKETHROUGH -> span is StrikethroughSpan
        AztecTextFormat.FORMAT_LINK -> span is URLSpan
        else -> false
    }

    private fun newInline(format: ITextFormat): Any = when (format) {
        AztecTextFormat.FORMAT_BOLD -> StyleSpan(Typeface.BOLD)
        AztecTextFormat.FORMAT_ITALIC -> StyleSpan(Typeface.ITALIC)
        AztecTextFormat.FORMAT_UNDERLINE -> UnderlineSpan()
        else -> StrikethroughSpan()
    }

    /** At a cursor: text typed there gets the format. For a range: every character has it. */
    private fun hasInline(format: ITextFormat, start: Int, end: Int): Boolean {
        val spans = text.getSpans(start, end, Any::class.java).filter { isInline(it, format) }
        if (start == end) {
            return spans.any {
                val spanStart = text.getSpanStart(it)
                spanStart < start || spanStart == text.getSpanEnd(it)
            }
        }
        var covered = start
        for (span in spans.sortedBy { text.getSpanStart(it) }) {
            if (text.getSpanStart(span) > covered) break
            covered = max(covered, text.getSpanEnd(span))
        }
        return covered >= end
    }

    /** Removes the format from [start, end), keeping it on the parts of its spans outside. */
    private fun removeInline(format: ITextFormat, start: Int, end: Int) {
        for (span in text.getSpans(start, end, Any::class.java)) {
            if (!isInline(span, format)) continue
            val spanStart = text.getSpanStart(span)
            val spanEnd = text.getSpanEnd(span)
            text.removeSpan(span)
            if (spanStart < start) text.setSpan(copyInline(span), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (spanEnd > end) text.setSpan(copyInline(span), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    private fun copyInline(span: Any): Any = when (span) {
        is StyleSpan -> StyleSpan(span.style)
        is URLSpan -> URLSpan(span.url)
        is UnderlineSpan -> UnderlineSpan()
        else -> StrikethroughSpan()
    }

    private fun lineStart(position: Int): Int {
        var start = position
        while (start > 0 && text[start - 1] != '\n') start--
        return start
    }

    private fun lineEnd(position: Int): Int {
        val end = TextUtils.indexOf(text, '\n', position)
        return if (end < 0) text.length else end
    }

    /** The value of each line touched by [start, end] (null for a line without such a span). */
    private fun <T : Any> lineValues(kind: Class<T>, start: Int, end: Int, value: (T) -> Any): Set<Any?> {
        val values = HashSet<Any?>()
        var lineStart = lineStart(start)
        while (true) {
            val lineEnd = lineEnd(lineStart)
            values.add(AztecParser.lineSpan(text, lineStart, lineEnd, kind)?.let(value))
            if (lineEnd >= end || lineEnd >= text.length) return values
            lineStart = lineEnd + 1
        }
    }

    /** Clears spans of this kind from the lines touched by [start, end], then sets span (if any) over them. */
    private fun <T : Any> setBlock(kind: Class<T>, start: Int, end: Int, span: T?, copy: (T) -> T) {
        val blockStart = lineStart(start)
        val blockEnd = lineEnd(end)
        for (old in text.getSpans(0, text.length, kind)) {
            val oldStart = text.getSpanStart(old)
            val oldEnd = text.getSpanEnd(old)
            if (oldStart > blockEnd || oldEnd <= blockStart) continue
            text.removeSpan(old)
            if (oldStart < blockStart - 1) text.setSpan(copy(old), oldStart, blockStart - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            if (oldEnd > blockEnd + 1) text.setSpan(copy(old), blockEnd + 1, oldEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        // The span grows over text typed at its end, a line break included, so the next line takes
        // the same heading or alignment; Aztec ends a heading at a new line.
        if (span != null && blockEnd > blockStart) text.setSpan(span, blockStart, blockEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
    }
}
