/*
 * Binds one diary entry to a list row. It reads per-entry values, with global Settings as the
 * fallback, and fills in the text, date, mood, media preview, tag chips and pin marker, then wires
 * up the click handlers. RecyclerView reuses holders, so each branch sets visibility and margins
 * both ways and leaves no state behind from a previous entry. Taps go through the adapter's
 * selectionMode value: while it is true they toggle selection with toggleItemSelection, and
 * otherwise they reach the EntryClickListener.
 */
package ru.cynetra.safediary

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textview.MaterialTextView
import ru.cynetra.safediary.databinding.ItemDiaryEntryBinding
import ru.cynetra.safediary.db.AttachmentType
import ru.cynetra.safediary.db.DiaryEntry

class DiaryEntryViewHolder(val binding: ItemDiaryEntryBinding, val adapter: PagedEntryAdapter) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        /**
         * Built once and shared by all holders. The corner radius is read from
         * Application.instance resources on first access and truncated to whole pixels, so 8.6px
         * becomes 8.
         */
        val requestOptions = RequestOptions().transform(
            CenterCrop(),
            RoundedCorners(Application.instance.resources.getDimension(R.dimen.image_corner).toInt())
        )
    }

    fun bind(data: DiaryEntry, position: Int, listener: EntryClickListener?, disableTopMargin: Boolean) {
        // The params object survives recycling, so the top margin is reset on every bind:
        // disableTopMargin gives 0, otherwise 7dp. The cast requires the root to sit directly in
        // the RecyclerView.
        binding.root.layoutParams = (binding.root.layoutParams as RecyclerView.LayoutParams).apply {
            topMargin = if (disableTopMargin)
                0
            else
                convertDpToPixel(7)
        }

        itemView.isSelected = data.selected

        binding.text.maxLines = Settings.numberOfLines
        if (Settings.useFormatting)
            binding.text.text = aztecFromHtml(data.text)
        else
            binding.text.text = data.text

        // A stored -1 means the entry has no own choice, so the global setting applies; for
        // example, fontId -1 with Settings.fontId 3 loads font 3.
        val fontId = if (data.fontId == -1) Settings.fontId else data.fontId
        binding.text.setFont(FontProvider.getFontById(fontId).typeface)
        binding.text.textSize = (if (data.fontSize == -1) Settings.fontSize else data.fontSize).toFloat()
        binding.date.text = formatPostDate(data.date, itemView.context.resources)
        binding.position.text = position.toString()

        // Showing the mood line pushes the content block down by 8dp, while hiding it leaves 4dp.
        if (Settings.showMood) {
            binding.contentBlock.layoutParams = (binding.contentBlock.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = convertDpToPixel(8)
            }
            binding.mood.visibility = View.VISIBLE
            // data.mood is used directly as an index into the moods array, so it must lie within
            // that array's bounds.
            val mood = binding.root.context.resources.getStringArray(R.array.moods)[data.mood]
            binding.mood.text = mood
        }
        else {
            binding.mood.visibility = View.GONE
            binding.contentBlock.layoutParams = (binding.contentBlock.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = convertDpToPixel(4)
            }
        }

        // A preview appears only when attachments are enabled, the main attachment is an image or
        // video, and mainImage is non-empty. Every other case hides both the image block and the
        // play icon.
        if (Settings.showAttachments && (data.mainAttachmentType == AttachmentType.IMAGE || data.mainAttachmentType == AttachmentType.VIDEO)) {
            if (data.mainImage.isNotEmpty()) {
                binding.videoPlayIcon.visibility = if (data.mainAttachmentType == AttachmentType.VIDEO)
                    View.VISIBLE
                else
                    View.GONE
                binding.imageBlock.visibility = View.VISIBLE
                Glide.with(itemView.context)
                    .load(data.mainImage)
                    .apply(requestOptions)
                    .into(binding.image)
            }
            else {
                binding.imageBlock.visibility = View.GONE
                binding.videoPlayIcon.visibility = View.GONE
            }
        }
        else {
            binding.imageBlock.visibility = View.GONE
            binding.videoPlayIcon.visibility = View.GONE
        }

        if (data.tags.isNotEmpty()) {
            binding.tags.visibility = View.VISIBLE
            binding.tagLine.visibility = View.VISIBLE

            // Chip views are only ever added here, never removed. With 3 existing chips and 5
            // tags, 2 are created; a later entry with 2 tags then reuses them and hides the extra
            // 3.
            val numberOfTagsToAdd = data.tags.size - binding.tags.childCount
            if (numberOfTagsToAdd > 0) {
                // Добавляем недостающие вью для тегов, если их меньше, чем тегов
                for (i in 0 until numberOfTagsToAdd) {
                    val tag = createChips(itemView.context, "")
                    // The handler reads the chip's text at click time, so it stays correct after
                    // the chip is relabelled for another entry.
                    tag.setOnClickListener {
                        if (adapter.selectionMode.value == true) {
                            adapter.toggleItemSelection(layoutPosition)
                            return@setOnClickListener
                        }
                        listener?.onTagClick((it as MaterialTextView).text.toString())
                    }
                    binding.tags.addView(tag)
                }
            }

            // Настраиваем все вью для тегов
            for (i in 0 until binding.tags.childCount) {
                val tag = binding.tags.getChildAt(i) as MaterialTextView
                if (i >= data.tags.size)
                    tag.visibility = View.GONE
                else  {
                    tag.visibility = View.VISIBLE
                    tag.text = data.tags[i]
                    tag.setOnClickListener {
                        if (adapter.selectionMode.value == true) {
                            adapter.toggleItemSelection(layoutPosition)
                            return@setOnClickListener
                        }
                        listener?.onTagClick((it as MaterialTextView).text.toString())
                    }
                }
            }
        }
        else {
            binding.tagLine.visibility = View.GONE
            binding.tags.visibility = View.GONE
        }

        binding.pinned.visibility = if (data.pinned) View.VISIBLE else View.GONE

        // A long press switches the adapter into selection mode and toggles this row.
        // layoutPosition is read when the event fires, not taken from the position passed to bind.
        itemView.setOnLongClickListener {
            adapter.selectionMode.value = true
            adapter.toggleItemSelection(layoutPosition)
            true
        }
        // In selection mode a tap only toggles selection; otherwise it opens the entry, which
        // requires a non-null id.
        itemView.setOnClickListener {
            if (adapter.selectionMode.value == true) {
                adapter.toggleItemSelection(layoutPosition)
                return@setOnClickListener
            }
            listener?.onItemClick(data.id!!)
        }
        binding.entryMenu.setOnClickListener {
            if (adapter.selectionMode.value == true) {
                adapter.toggleItemSelection(layoutPosition)
                return@setOnClickListener
            }
            // The second argument marks the entry as unsupported whenever rawData is non-null.
            listener?.onMenuButtonClick(data.id!!, data.rawData != null, data.pinned, it)
        }
        // Mirrors the row's long press, so pressing on the menu button also enters selection mode.
        binding.entryMenu.setOnLongClickListener {
            adapter.selectionMode.value = true
            adapter.toggleItemSelection(layoutPosition)
            true
        }
    }
}
