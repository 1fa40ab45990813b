// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): the data sets a chart shows.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.IDataSet

abstract class ChartData<S : IDataSet<out Entry>>(val dataSets: List<S>) {
    val entries get() = dataSets.flatMap { it.entries }

    fun setValueTextColor(color: Int) = dataSets.forEach { it.valueTextColor = color }

    fun setValueTextSize(size: Float) = dataSets.forEach { it.valueTextSize = size }
}

class BarData(dataSets: List<IBarDataSet>) : ChartData<IBarDataSet>(dataSets) {
    /** In x units. */
    var barWidth = 0.85f
}

class LineData(vararg dataSets: LineDataSet) : ChartData<LineDataSet>(dataSets.toList())
