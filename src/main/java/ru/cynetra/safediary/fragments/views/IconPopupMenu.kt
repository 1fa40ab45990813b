/*
 * Shows a list of icon-and-text items in a focusable PopupWindow tied to an anchor view.
 * Everything is fixed at construction: default colors, the inflated content, a width that fits the
 * longest item text plus icon and margins, the item adapter and a rounded background in the
 * background color. The show methods differ only in how they offset the window from the anchor or
 * from a parent view.
 */
package ru.cynetra.safediary.fragments.views

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import ru.cynetra.safediary.Application
import ru.cynetra.safediary.R
import ru.cynetra.safediary.convertDpToPixel
import ru.cynetra.safediary.databinding.IconMenuBinding
import ru.cynetra.safediary.databinding.ItemIconMenuBinding
import kotlin.math.ceil

/*
  Simple popup menu with icon's
 */
class IconPopupMenu(private val anchorView: View, private val data: List<IconMenuItem>, var colors: IconMenuColors? = null) {

    val binding: IconMenuBinding
    private val window: PopupWindow

    init {
        // When no colors are passed, resource colors are used; the adapter and the background read
        // colors only in this block, so reassigning the property later changes neither.
        colors = colors ?: IconMenuColors(
            anchorView.context.getColor(R.color.iconMenuText),
            anchorView.context.getColor(R.color.iconMenuIcon),
            anchorView.context.getColor(R.color.iconMenuBackground),
            anchorView.context.getColor(R.color.iconMenuRipple)
        )
        val inflater = LayoutInflater.from(anchorView.context)
        binding = IconMenuBinding.inflate(inflater, null, false)
        window = PopupWindow(binding.root)
        window.isFocusable = true
        window.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The width is computed once from the item texts; the height wraps whatever the adapter
        // lays out.
        window.width = getMaxItemWidth(data)
        window.elevation = 5f
        binding.menuItems.adapter = IconPopupAdapter(data, window, colors!!)
        window.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED;
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadius = anchorView.context.resources.getDimension(R.dimen.icon_menu_radius)
        shape.color = ColorStateList.valueOf(colors!!.background)
        binding.root.background = shape
    }

    // calculate max item width need for popup window size
    private fun getMaxItemWidth(data: List<IconMenuItem>): Int {
        // A throwaway row binding used only to measure each text; it is never attached or shown.
        val temp = ItemIconMenuBinding.inflate(LayoutInflater.from(anchorView.context), null, false)
        var mw = 0
        data.forEach { item ->
            temp.text.setText(item.text)
            // An UNSPECIFIED spec gives the text's natural single-line width.
            temp.text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            if (temp.text.measuredWidth > mw)
                mw = temp.text.measuredWidth
        }
        val r = Application.instance.resources
        // Adds a row's fixed parts to the widest text: two icon margins, the icon and the text
        // margin. For example, text 100px with margins 8, icon 24 and text margin 16 gives 100 +
        // ceil(56) = 156px.
        val width = r.getDimension(R.dimen.menu_item_icon_margin) +
                r.getDimension(R.dimen.menu_item_icon_size) +
                r.getDimension(R.dimen.menu_item_icon_margin) +
                r.getDimension(R.dimen.menu_item_txt_margin)
        return (mw.toFloat() + ceil(width)).toInt()
    }

    fun getWidth(): Int {
        return window.width
    }

    fun dismiss() {
        window.dismiss()
    }

    fun setAnimationStyle(style: Int) {
        window.animationStyle = style
    }

    fun show(x: Int = 0, y: Int = 0) {
        // A dropdown starts below the anchor, so subtracting the anchor height puts the popup's
        // top level with the anchor's top; for example, a 48px anchor and y = 10 give an offset of
        // -38.
        window.showAsDropDown(anchorView, x, y - anchorView.height)
    }

    fun showBelow() {
        // END gravity lines the popup's end edge up with the anchor's, then shifts it 5dp toward
        // the start.
        window.showAsDropDown(
            anchorView,
            -convertDpToPixel(5),
            0,
            Gravity.END or Gravity.BOTTOM
        )
    }

    fun showAbove(yOff: Int = 0) {
        // The height is estimated as row height times item count, not measured.
        val height = anchorView.context.resources.getDimension(R.dimen.menu_item_height) * data.size
        // Moving up by anchor height plus menu height puts the popup's bottom at the anchor's top,
        // yOff pixels higher; for example, 3 rows of 48px, a 40px anchor and yOff 0 give -184.
        val total = anchorView.height + height.toInt() + yOff
        window.showAsDropDown(anchorView, 0, -total, Gravity.TOP or Gravity.START)
    }

    fun showAtLocation(parent: View, x: Int, y: Int) {
        // x and y are taken from the top-left corner because of TOP|START gravity.
        window.showAtLocation(parent, Gravity.TOP or Gravity.START, x, y)
    }

}
