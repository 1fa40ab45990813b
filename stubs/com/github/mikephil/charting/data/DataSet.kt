// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): data sets with their drawing settings.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.IDataSet

abstract class DataSet<E : Entry>(override val entries: List<E>, var label: String?) : IDataSet<E> {
    override var colors: List<Int> = listOf(Color.rgb(140, 234, 255))
    var color: Int
        get() = colors[0]
        set(value) {
            colors = listOf(value)
        }
    override var valueTextColor = Color.BLACK
    override var valueTextSize = 17f
    var axisDependency = YAxis.AxisDependency.LEFT
    var isDrawValuesEnabled = true
        private set

    fun setDrawValues(enabled: Boolean) {
        isDrawValuesEnabled = enabled
    }
}

class BarDataSet(entries: List<BarEntry>, label: String?) : DataSet<BarEntry>(entries, label), IBarDataSet

class LineDataSet(entries: List<Entry>, label: String?) : DataSet<Entry>(entries, label) {
    /**
     * Lacks the library's STEPPED and CUBIC_BEZIER modes.
     */
    enum class Mode { LINEAR, HORIZONTAL_BEZIER }

    var mode = Mode.LINEAR
    /**
     * Starts at 1 and 4, where the library's line width and circle radius default to 2.5 and 8.
     */
    var lineWidth = 1f
    var circleRadius = 4f
    var circleHoleColor = Color.WHITE
    var fillColor = Color.rgb(140, 234, 255)
    var fillAlpha = 85
    var isDrawCirclesEnabled = true
        private set
    var isDrawCircleHoleEnabled = true
        private set

    fun setDrawCircles(enabled: Boolean) {
        isDrawCirclesEnabled = enabled
    }

    fun setDrawCircleHole(enabled: Boolean) {
        isDrawCircleHoleEnabled = enabled
    }
}
