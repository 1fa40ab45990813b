// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): a line chart view.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

/**
 * The hole is drawn at half the circle radius here, while MPAndroidChart takes it from its own
 * circle hole radius setting.
 */
class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    BarLineChartBase<LineData>(context, attrs, defStyle) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun drawValues(canvas: Canvas, data: LineData) {
        for (set in data.dataSets) {
            val points = set.entries.sortedBy { it.x }.map { pixelX(it.x) to pixelY(it.y) }
            val path = Path()
            points.forEachIndexed { i, (x, y) ->
                if (i == 0) {
                    path.moveTo(x, y)
                } else if (set.mode == LineDataSet.Mode.LINEAR) {
                    path.lineTo(x, y)
                } else {
                    val (previousX, previousY) = points[i - 1]
                    val middleX = (previousX + x) / 2
                    path.cubicTo(middleX, previousY, middleX, y, x, y)
                }
            }
            linePaint.style = Paint.Style.STROKE
            linePaint.strokeWidth = sp(set.lineWidth)
            linePaint.color = set.color
            canvas.drawPath(path, linePaint)
            if (set.isDrawCirclesEnabled) {
                linePaint.style = Paint.Style.FILL
                for ((x, y) in points) {
                    linePaint.color = set.color
                    canvas.drawCircle(x, y, sp(set.circleRadius), linePaint)
                    if (set.isDrawCircleHoleEnabled) {
                        linePaint.color = set.circleHoleColor
                        canvas.drawCircle(x, y, sp(set.circleRadius) / 2, linePaint)
                    }
                }
            }
        }
    }
}

