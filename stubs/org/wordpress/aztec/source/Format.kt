// Stand-in for org.wordpress:aztec (not served here): turns stored HTML source into what AztecParser reads.
package org.wordpress.aztec.source

import android.text.SpannableStringBuilder

object Format {
    private const val BLOCK_OR_BREAK = "<(?:/?(?:p|div|h[1-6]|ul|ol|li|blockquote)|br)\\b[^>]*>"
    private val BREAK_BEFORE = Regex("[ \\t]*\\n[ \\t]*(?=$BLOCK_OR_BREAK)", RegexOption.IGNORE_CASE)
    private val BREAK_AFTER = Regex("($BLOCK_OR_BREAK)[ \\t]*\\n[ \\t]*", RegexOption.IGNORE_CASE)
    private val COMMENT = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)

    /**
     * Source line breaks next to block tags and <br> are layout of the source and are dropped; in Calypso format
     * every line break is a <br>. Outside Gutenberg mode HTML comments are dropped.
     */
    fun removeSourceEditorFormatting(html: String, isCalypsoFormat: Boolean, isGutenbergMode: Boolean): String {
        val source = if (isGutenbergMode) html else html.replace(COMMENT, "")
        // Aztec's version normalizes the source much more than these regex replacements do, such
        // as rebuilding paragraphs in Calypso format, where this stub turns every line break into
        // <br>.
        return if (isCalypsoFormat) {
            source.replace("\n", "<br>")
        } else {
            source.replace(BREAK_BEFORE, "").replace(BREAK_AFTER, "$1")
        }
    }

    /** Removes the zero-width spaces that mark empty formatted lines. */
    fun preProcessSpannedText(text: SpannableStringBuilder, @Suppress("UNUSED_PARAMETER") isCalypsoFormat: Boolean) {
        for (i in text.length - 1 downTo 0) {
            if (text[i] == '\u200B') text.delete(i, i + 1)
        }
    }
}
