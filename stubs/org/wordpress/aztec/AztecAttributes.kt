// Stand-in for org.wordpress:aztec (not served here): the attributes of an HTML tag kept on a span.
package org.wordpress.aztec

import android.text.TextUtils

/**
 * Aztec's class extends SAX's AttributesImpl; this one is only a map with these three members.
 */
class AztecAttributes {
    private val values = LinkedHashMap<String, String>()

    fun setValue(key: String, value: String) {
        values[key] = value
    }

    fun getValue(key: String): String? = values[key]

    /** The attributes as they are written inside a tag, each with a leading space. */
    override fun toString() = values.entries.joinToString("") { " ${it.key}=\"${TextUtils.htmlEncode(it.value)}\"" }
}
