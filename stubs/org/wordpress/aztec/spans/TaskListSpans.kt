// Stand-in for org.wordpress:aztec (not served here): the task-list spans the project's AztecTaskListSpan.kt builds.
package org.wordpress.aztec.spans

import android.content.Context
import android.text.Layout
import android.text.style.AlignmentSpan
import android.text.style.LeadingMarginSpan
import org.wordpress.aztec.AztecAttributes
import org.wordpress.aztec.formatting.BlockFormatter

/**
 * In this stub, context is ignored and the span only indents, while Aztec's task-list span draws a
 * checkbox for each item.
 */
open class AztecTaskListSpan(
    val nestingLevel: Int,
    var attributes: AztecAttributes,
    @Suppress("UNUSED_PARAMETER") context: Context,
    val listStyle: BlockFormatter.ListStyle
) : LeadingMarginSpan.Standard(nestingLevel * (listStyle.indicatorMargin + listStyle.indicatorWidth + listStyle.indicatorPadding))

class AztecTaskListSpanAligned(
    nestingLevel: Int,
    attributes: AztecAttributes,
    context: Context,
    listStyle: BlockFormatter.ListStyle,
    var align: Layout.Alignment?
) : AztecTaskListSpan(nestingLevel, attributes, context, listStyle), AlignmentSpan {
    override fun getAlignment() = align ?: Layout.Alignment.ALIGN_NORMAL
}
