/*
 * Shows a short text bubble in a PopupWindow, with an optional icon and an arrow on its top or
 * bottom edge, anchored above or below a view or at a point in the activity window. The
 * constructor inflates the layout, configures the window and wires the click callbacks. Each show
 * call first schedules an optional auto-dismiss on a main-thread handler, then measures the
 * content to work out the offset. Any dismissal, whether by timeout, by dismiss() or by the window
 * closing on its own, removes the pending hide callback.
 */
package ru.cynetra.safediary.fragments.views

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow
import ru.cynetra.safediary.R
import ru.cynetra.safediary.databinding.BallonBinding

class Balloon(
    private val activity: Activity,
    val text: String,
    private val icon: Int? = null,
    private val arrowPosition: ArrowPosition = ArrowPosition.BOTTOM,
    private val timeout: Long = 0,
    private val listener: ((longClick: Boolean, balloonView: Balloon) -> Unit)? = null
) {

    /**
     * Bound to the main looper so the timeout runnable runs on the UI thread, where the window may
     * be dismissed.
     */
    private val handler = Handler(Looper.getMainLooper())

    enum class ArrowPosition {
        TOP, BOTTOM
    }

    val binding =
        BallonBinding.inflate(LayoutInflater.from(activity))

    private val window: PopupWindow = PopupWindow(binding.root)

    init {
        window.apply {
            // Focusable so the popup takes key events such as Back, while INPUT_METHOD_NOT_NEEDED
            // keeps the soft keyboard out of its way.
            isFocusable = true
            height = WRAP_CONTENT
            width = WRAP_CONTENT
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            animationStyle = R.style.Balloon_Fade_Anim
        }

        binding.ballonText.text = text


        when (arrowPosition) {
            ArrowPosition.BOTTOM -> {
                binding.arrowBottom.visibility = View.VISIBLE
                binding.arrowTop.visibility = View.GONE
            }
            ArrowPosition.TOP -> {
                binding.arrowBottom.visibility = View.GONE
                binding.arrowTop.visibility = View.VISIBLE
            }
        }

        val icon = binding.ballonIcon
        if (this.icon != null) {
            icon.setImageResource(this.icon)
            icon.visibility = View.VISIBLE
        } else {
            icon.visibility = View.GONE
        }

        // The listener gets the long-click flag and this balloon, so it can dismiss or retext it;
        // the long click returns true so a tap does not follow.
        if (listener != null) {
            binding.root.setOnClickListener {
                listener.invoke(false, this)
            }
            binding.root.setOnLongClickListener {
                listener.invoke(true, this)
                return@setOnLongClickListener true
            }
        }

        // The lambda reads hideWindowRunnable only at dismissal, after construction has finished,
        // so naming a property declared below is fine here.
        window.setOnDismissListener {
            handler.removeCallbacks(hideWindowRunnable)
        }

    }

    private val hideWindowRunnable = Runnable {
        dismiss()
    }

    private fun startTimerIfNeeded() {
        // A timeout of zero or less, the default, means the balloon stays until dismissed.
        if (timeout <= 0) {
            return
        }
        handler.postDelayed(hideWindowRunnable, timeout)
    }

    fun dismiss() {
        handler.removeCallbacks(hideWindowRunnable)
        window.dismiss()
    }

    fun setText(text: String) {
        binding.ballonText.text = text
    }

    fun showAbove(view: View, yOff: Int = 0) {
        startTimerIfNeeded()

        binding.root.measure(
            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
        )

        // Example: a 40 px anchor, a 60 px balloon not yet laid out (height 0) and yOff 8 give y =
        // 108, so the popup's bottom sits 8 px above the anchor's top.
        val y = view.height + (binding.root.height + binding.root.measuredHeight) + yOff
        window.showAsDropDown(
            view,
            0, -y,
            Gravity.TOP or Gravity.START
        )
    }

    fun showAtLocation(x: Int, y: Int) {
        startTimerIfNeeded()

        binding.root.measure(
            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
        )
        // Subtracting the measured height puts the balloon's bottom-left corner at (x, y) within
        // the decor view.
        window.showAtLocation(
            activity.window.decorView,
            Gravity.TOP or Gravity.START,
            x,
            y - binding.root.measuredHeight
        )
    }

    fun showBelow(view: View, yOff: Int = 0) {
        startTimerIfNeeded()

        binding.root.measure(
            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
        )
        // Centers the balloon under the anchor, e.g. anchor 200 px and balloon 120 px give xOff
        // 40; a wider balloon gives a negative offset.
        val xOff = (view.width - binding.root.measuredWidth) / 2

        window.showAsDropDown(
            view,
            xOff, 0,
            Gravity.BOTTOM or Gravity.START
        )
    }

}
