package ru.cynetra.safediary.fragments.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows the typed PIN as dots. While showPassword is on, a newly typed digit stays readable for a moment
 * before it turns into a dot; with it off, digits are masked at once.
 */
class PasswordTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val password = StringBuilder()
    private var showPassword = true
    // Index of the digit shown as typed, -1 while all are dots
    private var shownIndex = -1
    private val hideDigit = Runnable {
        shownIndex = -1
        update()
    }

    init {
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        letterSpacing = 0.3f
    }

    fun setShowPassword(show: Boolean) {
        showPassword = show
    }

    fun append(c: Char) {
        animate().cancel()
        alpha = 1f
        removeCallbacks(hideDigit)
        password.append(c)
        if (showPassword) {
            shownIndex = password.length - 1
            postDelayed(hideDigit, SHOW_DIGIT_TIME)
        } else {
            shownIndex = -1
        }
        update()
    }

    fun deleteLastChar() {
        if (password.isEmpty()) return
        removeCallbacks(hideDigit)
        password.setLength(password.length - 1)
        shownIndex = -1
        update()
    }

    /**
     * Clears the PIN; animated fades the dots out first.
     */
    fun reset(animated: Boolean) {
        removeCallbacks(hideDigit)
        password.setLength(0)
        shownIndex = -1
        if (animated) {
            animate().alpha(0f).setDuration(150L).withEndAction {
                update()
                alpha = 1f
            }
        } else {
            update()
        }
    }

    private fun update() {
        text = String(CharArray(password.length) { if (it == shownIndex) password[it] else DOT })
    }

    private companion object {
        const val DOT = '•'
        const val SHOW_DIGIT_TIME = 1000L
    }
}
