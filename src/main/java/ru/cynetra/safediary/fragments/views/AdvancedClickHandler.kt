/*
 * Wraps a view's click and long-click listeners so the callback also gets the last touch-down
 * point, rounded to whole pixels, and a flag set when no touch point was recorded.
 */
package ru.cynetra.safediary.fragments.views

import android.view.MotionEvent
import android.view.View

import kotlin.math.roundToInt

class AdvancedClickHandler(handleLong: Boolean = true, handleShort: Boolean = true, view: View, private val listener: (x: Int, y: Int, long: Boolean, unknownPosition: Boolean) -> Unit) {
    private var lastX = -1f
    private var lastY = -1f

    init {
        view.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                lastX = event.x
                lastY = event.y
            }
            // Returning false leaves the event to the view, so normal click and long-click
            // detection still runs.
            false
        }

        if (handleShort) {
            view.setOnClickListener {

                listener(lastX.roundToInt(), lastY.roundToInt(), false, lastX == -1f || lastY == -1f)

                // Reset so the next click without a fresh touch-down reports the position as
                // unknown.
                lastX = -1f
                lastY = -1f
            }
        }

        if (handleLong) {
            view.setOnLongClickListener {

                listener(lastX.roundToInt(), lastY.roundToInt(), true, lastX == -1f || lastY == -1f)

                lastX = -1f
                lastY = -1f
                true
            }
        }
    }
}
