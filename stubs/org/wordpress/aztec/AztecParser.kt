// Stand-in for org.wordpress:aztec (not served here): HTML to styled text and back. Lines are split by '\n';
// headings are <h1>..<h6>, alignment is style="text-align:..", colour is <span style="color:#aarrggbb">.
package org.wordpress.aztec

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import kotlin.math.max
import kotlin.math.min
import org.wordpress.aztec.spans.AztecHeadingSpan
import org.wordpress.aztec.spans.HiddenHtmlSpan

enum class AlignmentRendering { SPAN_LEVEL, VIEW_LEVEL }

class AztecParser(private val alignmentRendering: AlignmentRendering) {

    private class Element(val tag: String, val start: Int, val spans: List<Any>)

    /**
     * A closed block ends its line: the line break is added before whatever follows it, so a block at the end
     * adds none. Line breaks in text are kept. Tidying unifies line endings; ignoring whitespace drops
     * whitespace-only text with a line break (source layout between tags).
     */
    fun fromHtml(
        source: String,
        @Suppress("UNUSED_PARAMETER") context: Context,
        shouldSkipTidying: Boolean,
        shouldIgnoreWhitespace: Boolean
    ): Spanned {
        val html = if (shouldSkipTidying) source else source.replace("\r\n", "\n").replace('\r', '\n')
        val out = SpannableStringBuilder()
        val open = ArrayList<Element>()
        var pendingBreak = false
        var last = 0

        fun close(index: Int) {
            for (i in open.lastIndex downTo index) {
                val element = open.removeAt(i)
                if (out.length > element.start) {
                    element.spans.forEach { out.setSpan(it, element.start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
                }
                if (element.tag in BLOCKS) pendingBreak = true
            }
        }

        for (match in TAG.findAll(html)) {
            val text = html.substring(last, match.range.first)
            last = match.range.last + 1
            if (text.isNotEmpty() && !(shouldIgnoreWhitespace && text.isBlank() && text.contains('\n'))) {
                if (pendingBreak) out.append('\n')
                pendingBreak = false
                out.append(decode(text))
            }
            // Comments match with no tag name and are dropped; Aztec keeps comments such as
            // <!--more--> as spans.
            val tag = match.groups[2]?.value?.lowercase() ?: continue
            if (match.groupValues[1] == "/") {
                val index = open.indexOfLast { it.tag == tag }
                if (index >= 0) close(index)
            } else if (tag == "br") {
                out.append('\n')
                pendingBreak = false
            } else if (tag in BLOCKS) {
                if (pendingBreak || out.isNotEmpty() && out[out.length - 1] != '\n') out.append('\n')
                pendingBreak = false
                open.add(Element(tag, out.length, blockSpans(tag, attributes(match.groupValues[3]), open.size + 1)))
            } else {
                open.add(Element(tag, out.length, inlineSpans(tag, attributes(match.groupValues[3]), open.size + 1)))
            }
        }
        val rest = html.substring(last)
        if (rest.isNotEmpty()) {
            if (pendingBreak) out.append('\n')
            out.append(decode(rest))
        }
        close(0)
        // Once built, text typed at the end of a span (in the editor) takes its format.
        for (span in out.getSpans(0, out.length, Any::class.java)) {
            out.setSpan(span, out.getSpanStart(span), out.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        return out
    }

    /** Each line becomes its block tag (heading, or <p> when aligned) or plain content, lines joined by <br>. */
    fun toHtml(text: Spanned, isCalypsoFormat: Boolean): String {
        val html = StringBuilder()
        var start = 0
        while (true) {
            var end = TextUtils.indexOf(text, '\n', start)
            if (end < 0) end = text.length
            if (start > 0) html.append(if (isCalypsoFormat) "\n" else "<br>")
            val heading = lineSpan(text, start, end, AztecHeadingSpan::class.java)
            val alignment = lineSpan(text, start, end, AlignmentSpan::class.java)
            val tag = if (heading != null) "h${heading.level}" else if (alignment != null) "p" else null
            if (tag != null) {
                html.append('<').append(tag)
                if (alignment != null) html.append(" style=\"text-align:").append(cssAlignment(alignment.alignment)).append('"')
                html.append('>')
            }
            inlineHtml(html, text, start, end)
            if (tag != null) html.append("</").append(tag).append('>')
            if (end >= text.length) break
            start = end + 1
        }
        return html.toString()
    }

    private fun inlineHtml(html: StringBuilder, text: Spanned, start: Int, end: Int) {
        val spans = text.getSpans(start, end, Any::class.java).filter {
            openTag(it, text) != null && (text.getSpanFlags(it) and Spanned.SPAN_COMPOSING) == 0 &&
                max(start, text.getSpanStart(it)) < min(end, text.getSpanEnd(it))
        }
        val cuts = sortedSetOf(start, end)
        spans.forEach {
            cuts.add(max(start, text.getSpanStart(it)))
            cuts.add(min(end, text.getSpanEnd(it)))
        }
        val stack = ArrayList<Any>()
        var from = start
        for (to in cuts) {
            if (to <= from) continue
            val wanted = spans.filter { text.getSpanStart(it) <= from && text.getSpanEnd(it) >= to }
            val firstUnwanted = stack.indexOfFirst { it !in wanted }
            if (firstUnwanted >= 0) {
                for (i in stack.lastIndex downTo firstUnwanted) html.append(closeTag(stack.removeAt(i)))
            }
            // Longer spans outside; spans that end together in a fixed order, so the output doesn't depend on span order.
            wanted.filter { it !in stack }.sortedWith(compareByDescending<Any> { text.getSpanEnd(it) }.thenBy { openTag(it, text) }).forEach {
                html.append(openTag(it, text))
                stack.add(it)
            }
            html.append(TextUtils.htmlEncode(text.subSequence(from, to).toString()))
            from = to
        }
        for (i in stack.lastIndex downTo 0) html.append(closeTag(stack[i]))
    }

    private fun openTag(span: Any, text: Spanned): String? = when (span) {
        is StyleSpan -> when (span.style) {
            Typeface.BOLD -> "<b>"
            Typeface.ITALIC -> "<i>"
            Typeface.BOLD_ITALIC -> "<b><i>"
            else -> null
        }
        is UnderlineSpan -> "<u>"
        is StrikethroughSpan -> "<s>"
        is URLSpan -> "<a href=\"${TextUtils.htmlEncode(span.url)}\">"
        is HiddenHtmlSpan -> "<${span.tag}${span.attributes}>"
        // A colour that a HiddenHtmlSpan on the same text already carries is written by that span.
        is ForegroundColorSpan -> if (text.getSpans(text.getSpanStart(span), text.getSpanEnd(span), HiddenHtmlSpan::class.java).any {
                text.getSpanStart(it) == text.getSpanStart(span) && text.getSpanEnd(it) == text.getSpanEnd(span) &&
                    it.attributes.getValue("style")?.startsWith("color") == true
            }) null else "<span style=\"color:#${String.format("%08x", span.foregroundColor)}\">"
        else -> null
    }

    private fun closeTag(span: Any): String = when (span) {
        is StyleSpan -> when (span.style) {
            Typeface.BOLD -> "</b>"
            Typeface.ITALIC -> "</i>"
            else -> "</i></b>"
        }
        is UnderlineSpan -> "</u>"
        is StrikethroughSpan -> "</s>"
        is URLSpan -> "</a>"
        is HiddenHtmlSpan -> "</${span.tag}>"
        else -> "</span>"
    }

    /**
     * Only the heading level and the alignment are kept from a block tag; Aztec's block spans also
     * keep its other attributes.
     */
    private fun blockSpans(tag: String, attributes: AztecAttributes, nestingLevel: Int): List<Any> {
        val spans = ArrayList<Any>()
        if (tag.length == 2 && tag[0] == 'h') spans.add(AztecHeadingSpan(nestingLevel, tag[1] - '0'))
        val alignment = when (cssValue(attributes.getValue("style"), "text-align") ?: attributes.getValue("align")) {
            "left", "start", "justify" -> Layout.Alignment.ALIGN_NORMAL
            "center" -> Layout.Alignment.ALIGN_CENTER
            "right", "end" -> Layout.Alignment.ALIGN_OPPOSITE
            else -> null
        }
        if (alignment != null && alignmentRendering == AlignmentRendering.SPAN_LEVEL) spans.add(AlignmentSpan.Standard(alignment))
        return spans
    }

    /**
     * Other tags, such as img or hr, give no span, so only their text survives; Aztec has spans
     * for images and rules and keeps unknown tags in an UnknownHtmlSpan.
     */
    private fun inlineSpans(tag: String, attributes: AztecAttributes, nestingLevel: Int): List<Any> = when (tag) {
        "b", "strong" -> listOf(StyleSpan(Typeface.BOLD))
        "i", "em", "cite", "dfn" -> listOf(StyleSpan(Typeface.ITALIC))
        "u", "ins" -> listOf(UnderlineSpan())
        "s", "strike", "del" -> listOf(StrikethroughSpan())
        "a" -> listOfNotNull(attributes.getValue("href")?.let { URLSpan(it) })
        "span", "font" -> {
            val color = (cssValue(attributes.getValue("style"), "color") ?: attributes.getValue("color"))?.let {
                try {
                    Color.parseColor(it)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            if (tag == "span") {
                listOfNotNull(HiddenHtmlSpan(tag, attributes, nestingLevel), color?.let { ForegroundColorSpan(it) })
            } else if (color != null) {
                // <font color> is kept as the same <span style="color:.."> the editor writes.
                val spanAttributes = AztecAttributes()
                spanAttributes.setValue("style", "color:#" + String.format("%08x", color))
                listOf(HiddenHtmlSpan("span", spanAttributes, nestingLevel), ForegroundColorSpan(color))
            } else {
                emptyList()
            }
        }
        else -> emptyList()
    }

    private fun attributes(source: String): AztecAttributes {
        val attributes = AztecAttributes()
        for (match in ATTRIBUTE.findAll(source)) {
            val value = match.groups[2]?.value ?: match.groups[3]?.value ?: match.groupValues[4]
            attributes.setValue(match.groupValues[1].lowercase(), decode(value))
        }
        return attributes
    }

    private fun cssValue(style: String?, key: String): String? = style?.split(';')
        ?.map { it.split(':', limit = 2) }
        ?.firstOrNull { it.size == 2 && it[0].trim().equals(key, true) }
        ?.get(1)?.trim()?.lowercase()

    private fun cssAlignment(alignment: Layout.Alignment) = when (alignment) {
        Layout.Alignment.ALIGN_CENTER -> "center"
        Layout.Alignment.ALIGN_OPPOSITE -> "right"
        else -> "left"
    }

    private fun decode(text: String): String = if ('&' !in text) text else ENTITY.replace(text) {
        val name = it.groupValues[1]
        val code = when {
            name.startsWith("#x", true) -> name.substring(2).toIntOrNull(16)
            name.startsWith("#") -> name.substring(1).toIntOrNull()
            else -> null
        }
        if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code)) else ENTITIES[name] ?: it.value
    }

    companion object {
        private val TAG = Regex("<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>", RegexOption.DOT_MATCHES_ALL)
        private val ATTRIBUTE = Regex("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))")
        private val ENTITY = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")
        /**
         * Other named entities, such as &eacute;, are left as written, while the HTML parser Aztec
         * uses decodes the full set.
         */
        private val ENTITIES = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0")
        /**
         * ul, ol, li, blockquote, p and div only break lines here and leave no span, so toHtml
         * writes them back as plain lines, or as <p> when aligned; Aztec keeps lists and quotes as
         * spans.
         */
        private val BLOCKS = setOf("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ul", "ol", "blockquote")

        /** The span of this kind that covers the whole line [start, end), or null. */
        internal fun <T : Any> lineSpan(text: Spanned, start: Int, end: Int, kind: Class<T>): T? =
            text.getSpans(start, end, kind).lastOrNull {
                text.getSpanStart(it) <= start && text.getSpanEnd(it) >= end && text.getSpanEnd(it) > start
            }
    }
}
