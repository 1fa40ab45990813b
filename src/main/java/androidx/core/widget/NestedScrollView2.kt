/*
 * Turns vertical drags past either end of a NestedScrollView into a signed pull distance for a
 * listener, while normal scrolling keeps working inside the content. A gesture starts in
 * startGesture on ACTION_DOWN, whichever of onInterceptTouchEvent or onTouchEvent sees it first.
 * Both methods keep lastY current, so each move is measured from the last position seen.
 * onTouchEvent changes overscroll, adds the same change to hiddenY, and shifts the event by
 * hiddenY before the parent class handles it, so the pulled distance never reaches the scroll.
 */
package androidx.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import kotlin.math.max
import kotlin.math.min

/**
 * A NestedScrollView that reports how far the user drags past its top (positive) or bottom (negative),
 * and when that drag ends. While dragged past an end the content stays still, and the pull goes to the
 * listener instead of the edge effect.
 */
class NestedScrollView2 : NestedScrollView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    interface OnOverscrollListener {
        /**
         * y is the distance in pixels dragged past the top (> 0) or the bottom (< 0); 0 when back at the end.
         */
        fun onOverscroll(y: Int)

        fun onOverscrollEnd()
    }

    private var listener: OnOverscrollListener? = null
    private var lastY = 0f
    private var overscroll = 0f
    // The part of this gesture's movement taken as overscroll, hidden from the scrolling
    private var hiddenY = 0f

    init {
        // Turns off the built-in edge glow, since the pull is reported to the listener instead.
        overScrollMode = OVER_SCROLL_NEVER
    }

    fun setOnOverScrollChangeListener(listener: OnOverscrollListener?) {
        this.listener = listener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Moves seen here, before the scroll view takes the gesture, are not overscroll but still move lastY.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) startGesture()
        lastY = ev.y
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startGesture()
                lastY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - lastY
                lastY = ev.y
                val before = overscroll
                // A pull starts only from zero and only when the content is already at that end:
                // moving down while unable to scroll up starts a top pull. The branch then keeps
                // it until it falls back to 0. For example, at the top a move of +30 gives 30; a
                // later move of -50 gives max(0, -20) = 0, and the other 20 reaches the scroll
                // view as normal scrolling.
                if (overscroll > 0 || (overscroll == 0f && dy > 0 && !canScrollVertically(-1))) {
                    overscroll = max(0f, overscroll + dy)
                } else if (overscroll < 0 || (overscroll == 0f && dy < 0 && !canScrollVertically(1))) {
                    overscroll = min(0f, overscroll + dy)
                }
                // hiddenY follows the same changes, so within a gesture it equals overscroll.
                // toInt truncates toward zero, so a pull under one pixel reports 0.
                if (overscroll != before) {
                    hiddenY += overscroll - before
                    listener?.onOverscroll(overscroll.toInt())
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // hiddenY is left as it is, so the up or cancel event is shifted like the last
                // move and the scroll view sees no jump. It is cleared on the next ACTION_DOWN.
                // onOverscrollEnd fires at the end of every gesture, even one that never went past
                // an end.
                overscroll = 0f
                listener?.onOverscrollEnd()
            }
        }
        // The scroll view sees the finger as if it had stood still while the content was pulled past an end.
        ev.offsetLocation(0f, -hiddenY)
        val handled = super.onTouchEvent(ev)
        // Undoes the shift so the event keeps its real position for any later handler.
        ev.offsetLocation(0f, hiddenY)
        return handled
    }

    private fun startGesture() {
        overscroll = 0f
        hiddenY = 0f
    }
}
