/*
 * A map fragment that lays a transparent FrameLayout over the map's root view to watch touches.
 * The overlay is created in onAttach so that it exists before onCreateView adds it at full size.
 * Its dispatchTouchEvent notifies the listener on finger down and up, then continues normal
 * dispatch, so it does not consume the event.
 */
package ru.cynetra.safediary.fragments.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.SupportMapFragment

class FocusMapFragment : SupportMapFragment() {
    interface OnTouchListener {
        fun onTouch()
    }

    /**
     * Nothing is notified while this is null.
     */
    var listener: OnTouchListener? = null

    /**
     * Set in onAttach; reading it earlier throws.
     */
    lateinit var frameLayout: TouchableWrapper

    override fun onAttach(context: Context) {
        super.onAttach(context)
        frameLayout = TouchableWrapper(context)
        frameLayout.setBackgroundColor(
            ContextCompat.getColor(
                context,
                android.R.color.transparent
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root: View =
            super.onCreateView(inflater, container, savedInstanceState)
        // MATCH_PARENT makes the overlay cover the whole map. If root is not a ViewGroup, no
        // overlay is added.
        val params =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        // A recreated view gets the same overlay, so it leaves the old root first.
        (frameLayout.parent as? ViewGroup)?.removeView(frameLayout)
        (root as? ViewGroup)?.addView(frameLayout, params)
        return root
    }

    inner class TouchableWrapper(context: Context) : FrameLayout(context) {
        override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
            // Only DOWN and UP notify, so a single drag gives two calls; MOVE, CANCEL and a null
            // event give none.
            when (ev?.action) {
                MotionEvent.ACTION_DOWN -> {
                    listener?.onTouch()
                }
                MotionEvent.ACTION_UP -> {
                    listener?.onTouch()
                }
            }
            return super.dispatchTouchEvent(ev)
        }
    }
}
