// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): a bar chart view.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.github.mikephil.charting.data.BarData

class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    BarLineChartBase<BarData>(context, attrs, defStyle) {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var isFitBarsEnabled = false
        private set

    fun setFitBars(enabled: Boolean) {
        // Only stored and never used in drawing, whereas the library widens the x range by half a
        // bar.
        isFitBarsEnabled = enabled
    }

    override fun drawValues(canvas: Canvas, data: BarData) {
        val halfWidth = (pixelX(minX + data.barWidth) - pixelX(minX)) / 2
        for (set in data.dataSets) {
            set.entries.forEachIndexed { i, entry ->
                barPaint.color = set.colors[i % set.colors.size]
                val x = pixelX(entry.x)
                canvas.drawRect(x - halfWidth, pixelY(maxOf(entry.y, 0f)), x + halfWidth, pixelY(minOf(entry.y, 0f)), barPaint)
            }
        }
    }
}
