// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): chart colours.
package com.github.mikephil.charting.utils

import android.graphics.Color

object ColorTemplate {
    fun getHoloBlue() = Color.rgb(51, 181, 229)
}
