/*
 * An image view that implements Checkable. It stores a checked flag and merges state_checked into
 * the drawable state whenever that flag is set. Both setChecked and toggle call
 * refreshDrawableState so that selectors redraw.
 */
package ru.cynetra.safediary.fragments.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

class CheckableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr),
    Checkable {

    private val checkedStateSet = intArrayOf(android.R.attr.state_checked)

    private var checked = false

    override fun isChecked() = checked

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // The extra slot gives the merged state_checked somewhere to go.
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
