// Stand-in for org.wordpress:aztec (not served here): a heading line (<h1>..<h6>), drawn larger and bold.
package org.wordpress.aztec.spans

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * In this stub the heading level is a plain Int from 1 to 6, while Aztec's heading span takes a
 * text format and attributes.
 */
class AztecHeadingSpan(val nestingLevel: Int, val level: Int) : MetricAffectingSpan() {
    private val scale = floatArrayOf(1.6f, 1.45f, 1.3f, 1.2f, 1.1f, 1f)[level - 1]

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.textSize *= scale
        // Bold is added to the style already there, so italic text in a heading stays italic.
        textPaint.typeface = Typeface.create(textPaint.typeface, (textPaint.typeface?.style ?: Typeface.NORMAL) or Typeface.BOLD)
    }

    override fun updateDrawState(textPaint: TextPaint) = updateMeasureState(textPaint)
}
