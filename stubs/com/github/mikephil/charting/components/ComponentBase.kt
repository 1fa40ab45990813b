// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): settings shared by chart parts.
package com.github.mikephil.charting.components

import android.graphics.Color

abstract class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK

    /** In sp. */
    var textSize = 10f
}

class Description : ComponentBase() {
    /**
     * Empty by default here, while MPAndroidChart starts it as "Description Label".
     */
    var text = ""
}

class Legend : ComponentBase()
