/*
 * Holder for the unsupported-format entry row. bind sets the top margin to 0 or 7 dp and sends a
 * tap on the row to onUnsupportedClick. Both click and long click on the menu button go to
 * onMenuButtonClick with the entry id, true, the pinned state and the button. The id must be
 * non-null, and the long click is reported as consumed.
 */
package ru.cynetra.safediary

import androidx.recyclerview.widget.RecyclerView

import ru.cynetra.safediary.databinding.ItemDiaryEntryUnsupportedFormatBinding
import ru.cynetra.safediary.db.DiaryEntry

class DiaryEntryUnsupported(val binding: ItemDiaryEntryUnsupportedFormatBinding) : androidx.recyclerview.widget.RecyclerView.ViewHolder(binding.root) {
    fun bind(data: DiaryEntry, position: Int, listener: EntryClickListener?, disableTopMargin: Boolean ) {
        val lp = binding.root.layoutParams as RecyclerView.LayoutParams
        lp.topMargin =
            if (disableTopMargin) {
                0
            } else {
                convertDpToPixel(7)
            }
        binding.root.layoutParams = lp

        itemView.setOnClickListener {
            listener?.onUnsupportedClick()
        }

        binding.entryMenu.setOnClickListener {
            listener?.onMenuButtonClick(data.id!!, true, data.pinned, it)
        }

        binding.entryMenu.setOnLongClickListener {
            listener?.onMenuButtonClick(data.id!!, true, data.pinned, it)
            true
        }

    }
}
