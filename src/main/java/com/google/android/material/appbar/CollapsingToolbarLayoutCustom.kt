/*
 * Gives the layouts this subclass to name in place of CollapsingToolbarLayout; it adds no state or
 * behaviour of its own, so it acts just as the parent class does.
 */
package com.google.android.material.appbar

import android.content.Context
import android.util.AttributeSet

/**
 * The collapsing toolbar of the home and calendar screens, inflated from their layouts. Each constructor
 * passes on to CollapsingToolbarLayout's, which keeps its default style.
 */
class CollapsingToolbarLayoutCustom : CollapsingToolbarLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
