/*
 * Lists every font in FontProvider.data as a checkable row and keeps one selected index. Tapping
 * an unselected row moves the selection, re-binds the old and new rows so their check marks swap,
 * and passes the new index to onSelectListener. Tapping the already selected row does nothing.
 */
package ru.cynetra.safediary.fragments.dialogs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.cynetra.safediary.FontProvider
import ru.cynetra.safediary.setFont
import ru.cynetra.safediary.databinding.ItemFontBinding

/**
 * selected is a position in FontProvider.data, and the caller supplies its starting value.
 */
class FontAdapter(var selected: Int = 0, val onSelectListener: (selectedIndex: Int) -> Unit)
    : RecyclerView.Adapter<FontAdapter.FontViewHolder>()  {

    inner class FontViewHolder(private val binding: ItemFontBinding)
        : RecyclerView.ViewHolder(binding.root) {

        fun bind(position: Int) {
            val font = FontProvider.data[position]
            binding.fontName.isChecked = selected == position
            binding.fontName.text = font.name
            binding.fontName.setFont(font.typeface)

            binding.root.setOnClickListener {
                // The position is read when the click happens, not taken from bind, so it reflects
                // where the holder currently sits.
                if (bindingAdapterPosition != selected) {
                    val oldIndex = selected
                    selected = bindingAdapterPosition
                    // Both rows are re-bound: the old one unchecks and the new one checks.
                    notifyItemChanged(oldIndex)
                    notifyItemChanged(selected)
                    onSelectListener(selected)
                }
            }
        }
    }

    override fun getItemCount() = FontProvider.data.size

    override fun onBindViewHolder(holder: FontViewHolder, position: Int) = holder.bind(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontViewHolder
            = FontViewHolder(ItemFontBinding.inflate(LayoutInflater.from(parent.context)))
}
