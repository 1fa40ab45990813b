/*
 * Binds menu items into RecyclerView rows inside a PopupWindow, coloring text and icons and giving
 * each row a ripple over a rounded background. Only the outer corners of the list are rounded, so
 * the rows read as one card. A tap, or a long press where the item allows it, runs the item's
 * callback with the long-press flag, dismisses the window and then turns clicks off, so one
 * adapter handles at most one selection.
 */
package ru.cynetra.safediary.fragments.views

import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import ru.cynetra.safediary.R
import ru.cynetra.safediary.databinding.ItemIconMenuBinding

class IconPopupAdapter(
    private val data: List<IconMenuItem>,
    private val window: PopupWindow,
    val colors: IconMenuColors
) :
    RecyclerView.Adapter<IconPopupAdapter.MenuItemView>() {

    inner class MenuItemView(val binding: ItemIconMenuBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(dataItem: IconMenuItem) {
            binding.text.setTextColor(colors.text)
            binding.text.setText(dataItem.text)
            if (dataItem.icon != null) {
                binding.icon.setImageResource(dataItem.icon)
            }
            binding.icon.imageTintList = ColorStateList.valueOf(colors.icon)
        }
    }

    /**
     * Shared by all rows; it only ever goes from true to false, which blocks a second selection
     * while the window fades out.
     */
    private var clickEnabled = true

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: MenuItemView, position: Int) {
        val item = data[position]
        holder.bind(item)

        val radius = holder.itemView.resources.getDimension(R.dimen.icon_menu_radius)


        // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left.
        // With three items, row 0 rounds its top, row 2 its bottom, and row 1 stays square; a
        // single item rounds all four.
        val cornerRadii = if (data.size == 1) {
            floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        } else if (position == 0) {
            floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        } else if (position == data.size - 1) {
            floatArrayOf(0f, 0f, 0f, 0f, radius, radius, radius, radius)
        } else {
            floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        }

        // With null inset and inner radii the shape is a solid filled rounded rectangle.
        val bg = RoundRectShape(cornerRadii, null, null)
        val drawable = ShapeDrawable(bg)
        drawable.paint.color = colors.background
        // With no mask layer the ripple is clipped to the content drawable, so it follows the same
        // rounded corners.
        val mask = RippleDrawable(ColorStateList.valueOf(colors.ripple), drawable, null)

        holder.itemView.background = mask

        holder.itemView.setOnClickListener {
            if (clickEnabled) {
                item.onItemSelected(false)
                window.dismiss()
                clickEnabled = false
            }
        }
        // Without longClickEnabled no long-click listener is set here.
        if (item.longClickEnabled) {
            holder.itemView.setOnLongClickListener {
                if (clickEnabled) {
                    item.onItemSelected(true)
                    window.dismiss()
                    clickEnabled = false
                }
                // Returns true even after clicks are turned off, so a long press never also fires
                // a tap.
                return@setOnLongClickListener true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemView {
        val binding =
            ItemIconMenuBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MenuItemView(binding)
    }
}
