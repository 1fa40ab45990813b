// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): chart axes and their label settings.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

abstract class AxisBase : ComponentBase() {
    var valueFormatter: ValueFormatter? = null
    var granularity = 1f
    var labelCount = 6
        private set
    var isForceLabelsEnabled = false
        private set

    /** Forced: exactly count labels, evenly from the smallest to the largest value. */
    fun setLabelCount(count: Int, force: Boolean = false) {
        // Any count is kept as given here, while MPAndroidChart clamps it to between 2 and 25.
        labelCount = count
        isForceLabelsEnabled = force
    }

    internal fun label(value: Float) = valueFormatter?.getAxisLabel(value, this) ?: value.toString()
}

class XAxis : AxisBase()

class YAxis(val axisDependency: AxisDependency = AxisDependency.LEFT) : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }
}
