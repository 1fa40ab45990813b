/*
 * Extends the Aztec editor so that pastes insert plain text and so that a color can be applied to
 * or cleared from the selection. Each colored range is held by two spans: a ForegroundColorSpan
 * that draws it and a HiddenHtmlSpan whose style attribute carries the color into HTML.
 * setSelectedTextColor pairs these spans by color and exact range. It cuts every color span out of
 * the selection, splitting spans that stick out, and then adds a new pair over the selection when
 * a color is given.
 */
package ru.cynetra.safediary.fragments.views

import android.content.Context
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.widget.Toast

import es.dmoral.toasty.Toasty

import org.wordpress.aztec.AztecAttributes
import org.wordpress.aztec.AztecText
import org.wordpress.aztec.spans.HiddenHtmlSpan

import ru.cynetra.safediary.R
import ru.cynetra.safediary.log
import ru.cynetra.safediary.spanDump

class AztecTextCustom : AztecText {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Any paste becomes a plain-text paste, so copied formatting does not enter the editor.
        val modifiedId = if (id == android.R.id.paste) android.R.id.pasteAsPlainText else id

        return super.onTextContextMenuItem(modifiedId)
    }

    fun setSelectedTextColor(color: Int?) {
        val selectionStart = this.selectionStart
        var selectionEnd = this.selectionEnd
        // An empty selection has nothing to color.
        if (selectionStart == selectionEnd) {
            return
        }

        // An out-of-range selection is only reported with a toast and a span dump; the method then
        // goes on.
        if (selectionStart > text!!.length || selectionEnd > text!!.length) {
            Toasty.error(context, R.string.wtf_error, Toast.LENGTH_LONG).show()
            log.d("TEXT >>>> " + text)
            spanDump(text!!)
        }

        log.d(">>>> Selection from $selectionStart to $selectionEnd . Text length: " + text!!.length)
        val foregroundSpans = text!!.getSpans(selectionStart, selectionEnd, ForegroundColorSpan::class.java)
        // aztecSpans[i] holds the HiddenHtmlSpan paired with foregroundSpans[i], or null when none
        // matches.
        val aztecSpans = arrayOfNulls<HiddenHtmlSpan?>(foregroundSpans.size)
        val htmlSpans = text!!.getSpans(selectionStart, selectionEnd, HiddenHtmlSpan::class.java)
        for (htmlSpan in htmlSpans) {
            val styles = htmlSpan.attributes.getValue("style")
            // Only styles of the form color:#... are parsed; Color.parseColor accepts #RRGGBB and
            // #AARRGGBB, which matches what this method writes.
            if (styles != null && !styles.isEmpty() && styles.startsWith("color:#")) {
                val color = Color.parseColor(styles.replace("color:", ""))
                val start = text!!.getSpanStart(htmlSpan)
                val end = text!!.getSpanEnd(htmlSpan)
                for (i in foregroundSpans.indices) {
                    // A pair needs the same color and identical start and end; the first matching
                    // foreground span takes the HiddenHtmlSpan.
                    if (foregroundSpans[i]!!.foregroundColor == color &&
                        start == text!!.getSpanStart(foregroundSpans[i]) &&
                        end == text!!.getSpanEnd(foregroundSpans[i])
                    ) {
                        aztecSpans[i] = htmlSpan
                        break
                    }
                }
            }
        }

        log.d("Total spans in the range: " + foregroundSpans.size)
        for (i in foregroundSpans.indices) {
            val span = foregroundSpans[i]
            val spanStart = text!!.getSpanStart(span)
            val spanEnd = text!!.getSpanEnd(span)
            val aztecSpanNumber = foregroundSpans.indexOf(span)
            log.d("Handle span[$i] $spanStart .. $spanEnd")
            val aztecSpan = aztecSpans[aztecSpanNumber]
            if (aztecSpan == null) {
                log.e("Warning! aztecSpan[$i] is null!")
            }
            // The span lies wholly inside the selection, e.g. 3..5 within 2..8, so both spans of
            // the pair are removed.
            if (selectionStart <= spanStart && selectionEnd >= spanEnd) {
                log.a(">>>> Span[$i] Case 1")

                text!!.removeSpan(span)

                if (aztecSpan != null) {
                    text!!.removeSpan(aztecSpan)
                    log.d("Span removed from $spanStart .. $spanEnd")
                } else {
                    log.e("Can't remove HiddenHtmlSpan")
                }
            } else if (spanStart <= selectionStart && selectionStart < spanEnd && selectionEnd >= spanEnd) {
                log.a(">>>> Span[$i] Case 2")

                text!!.removeSpan(span)
                text!!.setSpan(span, spanStart, selectionStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                if (aztecSpan != null) {
                    text!!.removeSpan(aztecSpan)
                    text!!.setSpan(aztecSpan, spanStart, selectionStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    log.d("Span[$i] removed from $spanStart .. $spanEnd")
                }

            } else if (spanStart <= selectionEnd && selectionEnd < spanEnd && selectionStart <= spanStart) {
                log.a(">>>> Span[$i] Case 3")

                text!!.removeSpan(span)
                text!!.setSpan(span, selectionEnd, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                if (aztecSpan != null) {
                    text!!.removeSpan(aztecSpan)
                    text!!.setSpan(aztecSpan, selectionEnd, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    log.d("Span[$i] removed from $spanStart .. $spanEnd")
                }
            } else if (spanStart <= selectionStart && selectionStart < spanEnd && spanStart <= selectionEnd && selectionEnd < spanEnd) {
                log.a(">>>> Span[$i] Case 4")

                text!!.removeSpan(span)
                text!!.setSpan(span, spanStart, selectionStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                if (aztecSpan != null) {
                    text!!.removeSpan(aztecSpan)
                    text!!.setSpan(aztecSpan, spanStart, selectionStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    log.d("Span[$i] removed from $spanStart .. $spanEnd")
                }

                val newForegroundSpan = ForegroundColorSpan(span.foregroundColor)
                text!!.setSpan(newForegroundSpan, selectionEnd, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

                if (aztecSpan != null) {
                    val attrs = AztecAttributes()
                    // %02x on an Int prints its two's-complement hex, so an opaque color such as
                    // 0xFF336699 becomes ff336699, an #AARRGGBB value.
                    val hex = String.format("%02x", span.foregroundColor)
                    attrs.setValue("style", "color:#$hex")
                    val s = HiddenHtmlSpan("span", attrs, 2)
                    text!!.setSpan(s, selectionEnd, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    log.d("Span[$i] removed from $spanStart .. $spanEnd")
                }
            }
        }

        // With null, the loop above has already stripped color from the selection, so nothing is
        // added; otherwise both spans are set INCLUSIVE_INCLUSIVE so text typed at either edge
        // takes the color.
        if (color != null) {
            val hex = String.format("%02x", color)
            log.d("Color selected: " + String.format("%02x", color), true, "ui")
            val attrs = AztecAttributes()
            attrs.setValue("style", "color:#$hex")
            val s = HiddenHtmlSpan("span", attrs, 2)
            text!!.setSpan(s, selectionStart, selectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            text!!.setSpan(ForegroundColorSpan(color), selectionStart, selectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        } else {
            log.d("Color cleared", true, "ui")
        }
    }
}
