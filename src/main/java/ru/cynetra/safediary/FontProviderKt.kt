/*
 * Applies a font resource to a TextView, treating resource id 0 as the system default typeface.
 */
@file:JvmName("FontProviderKt")

package ru.cynetra.safediary

import android.graphics.Typeface
import android.widget.TextView
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat

fun TextView.setFont(@FontRes typeface: Int) {
    this.typeface = if (typeface == 0)
        Typeface.DEFAULT
    else
        ResourcesCompat.getFont(context, typeface)
}
