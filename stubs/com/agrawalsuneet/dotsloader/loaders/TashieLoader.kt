// Stand-in for com.agrawalsuneet.androidlibs:dotsloader (not served here): a plain, empty View in the
// place of the animated dots.
package com.agrawalsuneet.dotsloader.loaders

import android.content.Context
import android.util.AttributeSet
import android.view.View

class TashieLoader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr)
