/*
 * Builds a task-list span for the given nesting level, picking the span-aligned subclass when
 * alignment is rendered at span level and the plain span in every other case.
 */
package org.wordpress.aztec.spans

import android.content.Context

import org.wordpress.aztec.AlignmentRendering
import org.wordpress.aztec.AztecAttributes
import org.wordpress.aztec.formatting.BlockFormatter

/**
 * With no arguments given, the attributes are empty and the list style gets five zero values.
 */
fun createTaskListSpan(
    nestingLevel: Int,
    alignmentRendering: AlignmentRendering,
    attributes: AztecAttributes = AztecAttributes(),
    context: Context,
    listStyle: BlockFormatter.ListStyle = BlockFormatter.ListStyle(0, 0, 0, 0, 0)
): AztecTaskListSpan {
    return if (alignmentRendering == AlignmentRendering.SPAN_LEVEL) {
        AztecTaskListSpanAligned(nestingLevel, attributes, context, listStyle, null)
    } else {
        AztecTaskListSpan(nestingLevel, attributes, context, listStyle)
    }
}
