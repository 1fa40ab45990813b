// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): turns chart values into label text.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry

abstract class ValueFormatter {
    open fun getFormattedValue(value: Float) = value.toString()

    open fun getAxisLabel(value: Float, axis: AxisBase?) = getFormattedValue(value)

    open fun getBarLabel(barEntry: BarEntry?) = getFormattedValue(barEntry?.y ?: 0f)

    open fun getPointLabel(entry: Entry?) = getFormattedValue(entry?.y ?: 0f)
}
