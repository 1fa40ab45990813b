/*
 * A ViewPager that catches an IllegalArgumentException thrown while intercepting touches, logs it
 * and declines to intercept, so the touch stays with the pages.
 */
package ru.cynetra.safediary.fragments.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import ru.cynetra.safediary.log

class CustomViewPager @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    ViewPager(context, attributeSet) {
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return try{
            super.onInterceptTouchEvent(ev)
        } catch (t: IllegalArgumentException) {
            log.e("ViewPager error :(", t, true)
            false
        }
    }
}
