// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): data set types the chart data holds.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry

interface IDataSet<E : Entry> {
    val entries: List<E>
    val colors: List<Int>
    var valueTextColor: Int
    var valueTextSize: Float
}

interface IBarDataSet : IDataSet<BarEntry>
