// Stand-in for org.wordpress:aztec (not served here): the text formats the editor toggles and reports.
package org.wordpress.aztec

interface ITextFormat {
    val name: String
}

/**
 * Aztec's own enum has more formats than these, such as lists, quotes and preformatted text.
 */
enum class AztecTextFormat : ITextFormat {
    FORMAT_PARAGRAPH,
    FORMAT_HEADING_1,
    FORMAT_HEADING_2,
    FORMAT_HEADING_3,
    FORMAT_HEADING_4,
    FORMAT_HEADING_5,
    FORMAT_HEADING_6,
    FORMAT_BOLD,
    FORMAT_ITALIC,
    FORMAT_UNDERLINE,
    FORMAT_STRIKETHROUGH,
    FORMAT_LINK,
    FORMAT_ALIGN_LEFT,
    FORMAT_ALIGN_CENTER,
    FORMAT_ALIGN_RIGHT
}
