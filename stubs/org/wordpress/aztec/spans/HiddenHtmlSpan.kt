// Stand-in for org.wordpress:aztec (not served here): keeps an HTML tag (e.g. <span style="color:...">) on the text it wraps.
package org.wordpress.aztec.spans

import org.wordpress.aztec.AztecAttributes

/**
 * Unlike Aztec's span, this stub only holds the tag data and has no span behaviour.
 */
class HiddenHtmlSpan(val tag: String, val attributes: AztecAttributes, val nestingLevel: Int)
