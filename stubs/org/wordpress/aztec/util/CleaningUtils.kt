// Stand-in for org.wordpress:aztec (not served here): drops bold tags nested inside another bold tag.
package org.wordpress.aztec.util

object CleaningUtils {
    private val BOLD_TAG = Regex("<(/?)(?:b|strong)\\b[^>]*>", RegexOption.IGNORE_CASE)

    fun cleanNestedBoldTags(html: String): String {
        var depth = 0
        // Aztec parses the HTML with Jsoup for this, while this stub only counts regex-matched
        // bold tags.
        return BOLD_TAG.replace(html) {
            if (it.groupValues[1].isEmpty()) {
                depth++
                if (depth > 1) "" else it.value
            } else {
                depth--
                if (depth > 0) {
                    ""
                } else {
                    depth = 0
                    it.value
                }
            }
        }
    }
}
