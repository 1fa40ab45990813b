// Stand-in for com.github.massoudss:waveformSeekBar (not served here): a seek bar (progress 0..100) drawn as bars
// of its sample; touching or dragging seeks and tells the listener.
package com.masoudss.lib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.max

class WaveformSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var sample = IntArray(0)
    private var fromUser = false
    /**
     * attrs is never read, so the real view's XML attributes for bar width, gap and colours have
     * no effect; bars are always 2 dp wide with a 1 dp gap.
     */
    private val barWidth = dp(2f)
    private val barGap = dp(1f)
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val value = TypedValue()
        color = if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) value.data else Color.DKGRAY
    }

    var onProgressChanged: SeekBarOnProgressChanged? = null

    var progress = 0
        set(value) {
            val newProgress = value.coerceIn(0, 100)
            if (field == newProgress) return
            field = newProgress
            invalidate()
            onProgressChanged?.onProgressChanged(this, newProgress, fromUser)
        }

    fun setSample(sample: IntArray) {
        this.sample = sample
        invalidate()
    }

    /** Each bar shows the largest sample value of its share of the sample, scaled to the largest value overall. */
    override fun onDraw(canvas: Canvas) {
        val drawWidth = width - paddingLeft - paddingRight
        val drawHeight = (height - paddingTop - paddingBottom).toFloat()
        val bars = max(1, ((drawWidth + barGap) / (barWidth + barGap)).toInt())
        val maxValue = max(1, sample.maxOrNull() ?: 0)
        val progressX = paddingLeft + drawWidth * progress / 100f
        val centerY = paddingTop + drawHeight / 2
        for (bar in 0 until bars) {
            var value = 0
            if (sample.isNotEmpty()) {
                val from = bar * sample.size / bars
                val to = max(from + 1, (bar + 1) * sample.size / bars)
                for (i in from until to) value = max(value, sample[i])
            }
            val barHeight = max(barWidth, drawHeight * value / maxValue)
            val x = paddingLeft + bar * (barWidth + barGap)
            canvas.drawRect(x, centerY - barHeight / 2, x + barWidth, centerY + barHeight / 2,
                if (x + barWidth / 2 <= progressX) progressPaint else backgroundPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val drawWidth = width - paddingLeft - paddingRight
        if (isEnabled && drawWidth > 0 && event.actionMasked in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            fromUser = true
            progress = ((event.x - paddingLeft) * 100 / drawWidth).toInt()
            fromUser = false
        }
        super.onTouchEvent(event)
        return true
    }

    private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)
}
