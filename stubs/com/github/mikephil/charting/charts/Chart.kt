// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): chart views that keep their data, axes,
// legend, description and formatters, and draw them plainly.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.ChartData
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

abstract class Chart<T : ChartData<*>>(context: Context, attrs: AttributeSet?, defStyle: Int) :
    View(context, attrs, defStyle) {

    private var noDataText = ""
    private val infoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(12f)
        color = Color.rgb(247, 189, 51)
    }
    protected val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var description: Description? = Description()
    val legend = Legend()
    var isTouchEnabled = true
        private set
    var data: T? = null

    fun setNoDataText(text: String) {
        noDataText = text
    }

    fun setNoDataTextColor(color: Int) {
        infoPaint.color = color
    }

    /**
     * Only PAINT_INFO is known here, and other ids throw, whereas the library also hands out its
     * other paints.
     */
    fun getPaint(which: Int): Paint = when (which) {
        PAINT_INFO -> infoPaint
        else -> throw IllegalArgumentException("No paint $which")
    }

    /**
     * Only stored: this stub handles no touch at all, whereas the library's chart pans, zooms and
     * highlights when touch is enabled.
     */
    fun setTouchEnabled(enabled: Boolean) {
        isTouchEnabled = enabled
    }

    fun clear() {
        data = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val data = data
        // An empty data set also shows the no-data text here; the library shows that text only
        // when the data is null.
        if (data == null || data.entries.isEmpty()) {
            canvas.drawText(noDataText, width / 2f, height / 2f, infoPaint)
            return
        }
        drawData(canvas, data)
        description?.takeIf { it.isEnabled && it.text.isNotEmpty() }?.let {
            labelPaint.textAlign = Paint.Align.RIGHT
            labelPaint.color = it.textColor
            labelPaint.textSize = sp(it.textSize)
            canvas.drawText(it.text, width - paddingRight.toFloat(), height - paddingBottom.toFloat(), labelPaint)
        }
    }

    protected abstract fun drawData(canvas: Canvas, data: T)

    protected fun sp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)

    companion object {
        const val PAINT_INFO = 7
    }
}

/**
 * Plots x from the smallest to the largest entry x and y from min(0, smallest y) to the largest y, with x labels
 * under the plot and left axis labels beside it.
 */
abstract class BarLineChartBase<T : ChartData<*>>(context: Context, attrs: AttributeSet?, defStyle: Int) :
    Chart<T>(context, attrs, defStyle) {

    val xAxis = XAxis()
    val axisLeft = YAxis(YAxis.AxisDependency.LEFT)
    val axisRight = YAxis(YAxis.AxisDependency.RIGHT)
    var isScaleXEnabled = true

    protected var minX = 0f
    protected var rangeX = 1f
    protected var minY = 0f
    protected var rangeY = 1f
    protected var plotLeft = 0f
    protected var plotTop = 0f
    protected var plotRight = 0f
    protected var plotBottom = 0f

    protected fun pixelX(x: Float) = plotLeft + (plotRight - plotLeft) * (x - minX + 0.5f) / (rangeX + 1f)

    protected fun pixelY(y: Float) = plotBottom - (plotBottom - plotTop) * (y - minY) / rangeY

    override fun drawData(canvas: Canvas, data: T) {
        val entries = data.entries
        minX = entries.minOf { it.x }
        rangeX = entries.maxOf { it.x } - minX
        minY = min(0f, entries.minOf { it.y })
        val step = max(axisLeft.granularity, ceil((entries.maxOf { it.y } - minY) / (axisLeft.labelCount - 1) / axisLeft.granularity) * axisLeft.granularity)
        rangeY = step * (axisLeft.labelCount - 1)

        labelPaint.textSize = sp(xAxis.textSize)
        val yLabels = (0 until axisLeft.labelCount).map { axisLeft.label(minY + it * step) }
        plotLeft = paddingLeft + if (axisLeft.isEnabled) yLabels.maxOf { labelPaint.measureText(it) } + sp(4f) else 0f
        // The right axis reuses the left axis's labels and range here, whereas the library scales
        // it from its own settings.
        plotRight = width - paddingRight - if (axisRight.isEnabled) yLabels.maxOf { labelPaint.measureText(it) } + sp(4f) else 0f
        plotTop = paddingTop + labelPaint.textSize
        plotBottom = height - paddingBottom - if (xAxis.isEnabled) labelPaint.textSize * 2 else 0f

        for (axis in listOf(axisLeft, axisRight).filter { it.isEnabled }) {
            labelPaint.color = axis.textColor
            labelPaint.textAlign = if (axis === axisLeft) Paint.Align.RIGHT else Paint.Align.LEFT
            val x = if (axis === axisLeft) plotLeft - sp(4f) else plotRight + sp(4f)
            yLabels.forEachIndexed { i, label -> canvas.drawText(label, x, pixelY(minY + i * step), labelPaint) }
        }
        if (xAxis.isEnabled) {
            labelPaint.color = xAxis.textColor
            labelPaint.textAlign = Paint.Align.CENTER
            val xValues = if (xAxis.isForceLabelsEnabled && xAxis.labelCount > 1) {
                (0 until xAxis.labelCount).map { minX + rangeX * it / (xAxis.labelCount - 1) }
            } else {
                entries.map { it.x }.distinct()
            }
            xValues.forEach { canvas.drawText(xAxis.label(it), pixelX(it), plotBottom + labelPaint.textSize * 1.5f, labelPaint) }
        }
        drawValues(canvas, data)
    }

    protected abstract fun drawValues(canvas: Canvas, data: T)
}
