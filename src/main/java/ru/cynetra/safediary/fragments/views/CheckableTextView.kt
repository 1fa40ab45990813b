/*
 * A text view that implements Checkable by keeping a flag and adding state_checked to its drawable
 * state, so state-list drawables and colors follow it. setChecked and toggle both refresh that
 * state, which calls back into onCreateDrawableState.
 */
package ru.cynetra.safediary.fragments.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatTextView

class CheckableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr),
    Checkable {

    private val checkedStateSet = intArrayOf(android.R.attr.state_checked)

    private var checked = false

    override fun isChecked() = checked

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot so mergeDrawableStates has room for state_checked.
        val states = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(states, checkedStateSet)
        }
        return states
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        refreshDrawableState()
    }

    override fun toggle() {
        checked = !checked
        refreshDrawableState()
    }
}
